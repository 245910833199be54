/*
 * Accumulates the count and total time of one call name under one attribute map, along with the
 * groups of calls made beneath it, keyed by call name. Each call adds one to the count and its
 * time to the total. Merging another value adds its counters and folds in its children, and a
 * child whose name is already present is combined into a new merged group. Child and descendant
 * lookups go through the child groups. The attribute and child maps are created lazily, so readers
 * treat null as empty.
 */
package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultValue extends Result {
    private String callName = null;
    /**
     * The boxed totals start at zero so += works before any call. Only addCall and combineValue
     * change them.
     */
    private Long count = 0L;
    private Long totalTime = 0L;
    /**
     * Can be the same map object that a ResultGroup uses as its key for this value, because the
     * constructor keeps the reference it is given.
     */
    private Map<String,String> attributes;
    /**
     * Null until the first child is added, and holds at most one group per call name.
     */
    private Map<String, ResultGroup> children;
    
    public ResultValue(String callName) {
        this.callName = callName;
    }
    
    public ResultValue(String callName, Map<String,String> attributes) {
        this.callName = callName;
        this.attributes = attributes;
    }
    
    public String getAttribute(String attributeName) {
        String result = null;
        if (attributes != null) {
            result = attributes.get(attributeName);
        }
        return result;
    }
    
    public Map<String,String> getAttributes() {
        return attributes;
    }
    
    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        if (attributes != null) {
            names.addAll(attributes.keySet());
        }
        return names;
    }
    
    /**
     * Creates a LinkedHashMap when there are no attributes yet. Otherwise it writes into the
     * existing map, which is the one passed to the constructor if there was one.
     */
    public void setAttribute(String name, String value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<String,String>();
        }
        attributes.put(name,value);
    }
    
    public String getCallName() {
        return callName;
    }
    
    /**
     * Adds the other value's count and total time without checking its call name or attributes, so
     * counts 4 and 1 give 5. Then it merges each of the other value's child groups through
     * addChild. The other value's counters are left unchanged.
     */
    public void combineValue(ResultValue value) {
        count += value.getCount();
        totalTime += value.getTotalTime();

        for (ResultGroup childGroup : value.children()) {
            addChild(childGroup);
        }
    }
    
    @Override
    public ResultValue addCall(Call call) {
        count++;
        totalTime = totalTime + call.getTime();
        return this;
    }
    
    @Override
    public void addChild(ResultGroup group) {
        if (children == null) {
            children = new LinkedHashMap<String,ResultGroup>();
            children.put(group.getCallName(), group);
        } else {
            ResultGroup existingChild = children.get(group.getCallName());
            if (existingChild == null) {
                children.put(group.getCallName(), group);
            } else {
                children.put(group.getCallName(), existingChild.combineGroup(group));
            }
        }
    }

    @Override
    public ResultGroup getChild(String callName) {
        ResultGroup child = null;
        if (children != null) {
            child = children.get(callName);
        }
        return child;
    }

    @Override
    public ResultGroup getChild(String callName, Map<String, String> attributes) {
        ResultGroup result = null;
        ResultGroup group = getChild(callName);
        if (group != null) {
            result = new ResultGroup(callName);
            ResultValue value = group.getValue(attributes);
            if (value != null) {
                result.addValue(value);
            }
        }
        return result;
    }

    @Override
    public List<ResultGroup> getChildren() {
        List<ResultGroup> result = new ArrayList<ResultGroup>();
        if (children != null) {
            result.addAll(children.values());
        }
        return result;
    }

    @Override
    public Long getCount() {
        return count;
    }

    /**
     * Searches only the child groups, since they hold the calls made below this value; null when
     * nothing matches.
     */
    @Override
    public ResultGroup getDescendant(String callName) {
        ResultGroup result = null;
        for (ResultGroup child : children()) {
            ResultGroup childDescendant = child.getDescendant(callName);
            if (childDescendant != null) {
                if (result == null) {
                    result = new ResultGroup(callName);
                }
                result = result.combineGroup(childDescendant);
            }
        }
        return result;
    }

    @Override
    public ResultGroup getDescendant(String callName, Map<String, String> attributes) {
        ResultGroup result = null;
        for (ResultGroup child : children()) {
            ResultGroup childDescendant = child.getDescendant(callName, attributes);
            if (childDescendant != null) {
                if (result == null) {
                    result = new ResultGroup(callName);
                }
                result = result.combineGroup(childDescendant);
            }
        }
        return result;
    }
    
    @Override
    public String getDisplayName() {
        String result = callName;
        if (attributes != null) {
            result += " " + Utils.buildString(attributes);
        }
        return result;
    }

    @Override
    public Long getTotalTime() {
        return totalTime;
    }
}

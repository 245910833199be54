/*
 * Holds the top of a profiling tree, with one ResultGroup per top-level call name in the order the
 * names first appear. Calls are routed by name to their group, which records them per attribute
 * map. Counts, times and searches are worked out by delegating to those groups. The root has no
 * counters of its own, and its display name is the fixed name given at construction.
 */
package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultRoot extends Result {
    
    private final String rootName;
    /**
     * Keyed by call name. getChild returns these stored groups directly, so changes to a returned
     * group show up in the root.
     */
    private final Map<String,ResultGroup> results = new LinkedHashMap<String,ResultGroup>();
    
    public ResultRoot(String rootName) {
        this.rootName = rootName;
    }
    
    @Override
    public ResultValue addCall(Call call) {
        ResultGroup group = results.get(call.getName());
        if (group == null) {
            group = new ResultGroup(call.getName());
            results.put(call.getName(), group);
        }
        return group.addCall(call);
    }
    
    /**
     * Adds a child ResultGroup to the results, replacing any group with the same call name.
     * @param group The child ResultGroup.
     */
    @Override
    public void addChild(ResultGroup group) {
        results.put(group.getCallName(), group);
    }
    
    /**
     * Clears all of the results.
     */
    public void clear() {
        results.clear();
    }

    @Override
    public ResultGroup getChild(String callName) {
        return results.get(callName);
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
        result.addAll(results.values());
        return result;
    }

    @Override
    public Long getCount() {
        Long result = 0L;
        for (ResultGroup group : results.values()) {
            result += group.getCount();
        }
        return result;
    }

    @Override
    public ResultGroup getDescendant(String callName) {
        ResultGroup group = null;
        for (ResultGroup child : children()) {
            ResultGroup childDescendant = child.getDescendant(callName);
            if (childDescendant != null) {
                if (group == null) {
                    group = new ResultGroup(callName);
                }
                group = group.combineGroup(childDescendant);
            }
        }
        return group;
    }

    @Override
    public ResultGroup getDescendant(String callName, Map<String, String> attributes) {
        ResultGroup group = null;
        for (ResultGroup child : children()) {
            ResultGroup childDescendant = child.getDescendant(callName, attributes);
            if (childDescendant != null) {
                if (group == null) {
                    group = new ResultGroup(callName);
                }
                group = group.combineGroup(childDescendant);
            }
        }
        return group;
    }

    @Override
    public String getDisplayName() {
        return rootName;
    }

    @Override
    public Long getTotalTime() {
        Long result = 0L;
        for (ResultGroup group : results.values()) {
            result += group.getTotalTime();
        }
        return result;
    }
}

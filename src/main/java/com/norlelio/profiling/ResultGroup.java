/*
 * Aggregates profiling results for one call name, keeping one ResultValue per distinct attribute
 * map in the order the maps first arrive. Calls and values that come in through addCall, addValue
 * or addChild are merged into the value whose attribute map is equal, so counts and total times
 * add up per attribute combination. Lookups of children and descendants walk each value's child
 * groups, merge matches across values, and return newly built groups, or null when nothing
 * matches, except subgroup. The value map is created lazily, so every reader accepts a group that
 * has never received data.
 */
package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ResultGroup extends Result {
    private String callName = null;
    /**
     * Keyed by the attribute map itself, so lookups depend on map equality, and a null key is
     * allowed. It stays null until the first value or call arrives, which is why every reader
     * checks it.
     */
    private Map<Map<String,String>,ResultValue> resultValues;
    
    public ResultGroup(String callName) {
        this.callName = callName;
    }
    
    public String getCallName() {
        return callName;
    }
    
    /**
     * Returns null both when the group is empty and when no value has an equal attribute map.
     * Equality is by map contents, not identity.
     */
    public ResultValue getValue(Map<String,String> attributes) {
        ResultValue value = null;
        if (resultValues != null) {
            value = resultValues.get(attributes);
        }
        return value;
    }
    
    /**
     * Returns a new list every time, empty for an empty group. It holds the group's own
     * ResultValue objects, so changing them changes the group.
     */
    public List<ResultValue> getValues() {
        List<ResultValue> results = new ArrayList<ResultValue>();
        if (resultValues != null) {
            results.addAll(resultValues.values());
        }
        return results;
    }
    
    public List<ResultValue> values() {
        List<ResultValue> result = getValues();
        if (result == null) {
            result = new ArrayList<ResultValue>();
        }
        return result;
    }
    
    /**
     * Merges the values that Utils.isSubmap accepts for the given attributes into a new group of
     * the same call name, using addValue. Returns null when none match, while subgroup returns an
     * empty group instead.
     */
    public ResultGroup getSubgroup(Map<String,String> attributes) {
        ResultGroup group = null;
        for (ResultValue value : values()) {
            if (Utils.isSubmap(attributes, value.getAttributes())) {
                if (group == null) {
                    group = new ResultGroup(getCallName());
                }
                group.addValue(value);
            }
        }
        return group;
    }
    
    public ResultGroup subgroup(Map<String,String> attributes) {
        ResultGroup result = getSubgroup(attributes);
        if (result == null) {
            result = new ResultGroup(getCallName());
        }
        return result;
    }
    
    /**
     * Builds a new group from merged copies of this group's values, then the other group's, so
     * equal attribute maps become one value whose count and total time are the sums. For example,
     * counts 3 and 2 under the same attributes give 5. The top-level values of both inputs are not
     * changed, but their child groups are passed on by reference through combineValue.
     */
    public ResultGroup combineGroup(ResultGroup group) {
        ResultGroup result = new ResultGroup(callName);
        
        for (ResultValue value : values()) {
            ResultValue existingValue = result.getValue(value.getAttributes());
            if (existingValue == null) {
                result.addValue(value);
            } else {
                existingValue.combineValue(value);
            }
        }
        
        for (ResultValue value : group.values()) {
            ResultValue existingValue = result.getValue(value.getAttributes());
            if (existingValue == null) {
                result.addValue(value);
            } else {
                existingValue.combineValue(value);
            }
        }
        
        return result;
    }
    
    /**
     * Never stores the passed value. The first value for an attribute map becomes a new empty
     * ResultValue, and the passed one is merged into it, so later merges leave the caller's object
     * alone. The new value shares the caller's attribute map as both key and attributes, and it
     * takes its call name from the value, not from this group.
     */
    public void addValue(ResultValue value) {
        if (resultValues == null) {
            resultValues = new LinkedHashMap<Map<String,String>,ResultValue>();
        }
        ResultValue existingValue = resultValues.get(value.getAttributes());
        if (existingValue == null) {
            existingValue = new ResultValue(value.getCallName(), value.getAttributes());
            resultValues.put(value.getAttributes(), existingValue);
        }
        existingValue.combineValue(value);
    }
    
    @Override
    public ResultValue addCall(Call call) {
        if (resultValues == null) {
            resultValues = new LinkedHashMap<Map<String,String>,ResultValue>();
        }
        ResultValue value = resultValues.get(call.getAttributes());
        if (value == null) {
            value = new ResultValue(call.getName(), call.getAttributes());
            resultValues.put(value.getAttributes(), value);
        }
        value.addCall(call);
        return value;
    }

    @Override
    public void addChild(ResultGroup group) {
        if (resultValues == null) {
            resultValues = new LinkedHashMap<Map<String,String>,ResultValue>();
        }
        for (ResultValue value : group.values()) {
            addValue(value);
        }
    }
    
    @Override
    public Long getCount() {
        Long result = 0L;
        if (resultValues != null) {
            for (ResultValue value : resultValues.values()) {
                result += value.getCount();
            }
        }
        return result;
    }

    @Override
    public Long getTotalTime() {
        Long result = 0L;
        if (resultValues != null) {
            for (ResultValue value : resultValues.values()) {
                result += value.getTotalTime();
            }
        }
        return result;
    }

    @Override
    public ResultGroup getChild(String callName) {
        ResultGroup result = null;
        for (ResultValue value : values()) {
            for (ResultGroup child : value.children()) {
                if (callName.equals(child.getCallName())) {
                    if (result == null) {
                        result = new ResultGroup(callName);
                    }
                    result.addChild(child);
                }
            }
        }
        return result;
    }

    @Override
    public ResultGroup getChild(String callName, Map<String, String> attributes) {
        ResultGroup result = null;
        for (ResultValue value : values()) {    
            for (ResultGroup child : value.children()) {    
                if (callName.equals(child.getCallName())) {                
                    for (ResultValue childValue : child.values()) {   
                        if (Objects.equals(attributes, childValue.getAttributes())) { 
                            if (result == null) {
                                result = new ResultGroup(callName);
                            }
                            result.addValue(childValue);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<ResultGroup> getChildren() {
        Map<String,ResultGroup> childGroups = new LinkedHashMap<String, ResultGroup>();
        for (ResultValue value : values()) {
            for (ResultGroup childGroup : value.children()) {
                ResultGroup group = childGroups.get(childGroup.getCallName());
                if (group == null) {
                    group = new ResultGroup(childGroup.getCallName());
                    childGroups.put(childGroup.getCallName(), group);
                }
                for (ResultValue childValue : childGroup.values()) {
                    group.addValue(childValue);
                }
            }
        }
        List<ResultGroup> results = new ArrayList<ResultGroup>();
        results.addAll(childGroups.values());
        return results;
    }

    @Override
    public ResultGroup getDescendant(String callName) {
        ResultGroup result = null;
        if (this.callName.equals(callName)) {
            result = new ResultGroup(callName);
            result = result.combineGroup(this);
        }
        for (ResultGroup child : children()) {
            ResultGroup childDescendants = child.getDescendant(callName);
            if (childDescendants != null) {
                if (result == null) {
                    result = new ResultGroup(callName);
                }
                result = result.combineGroup(childDescendants);
            }
        }
        return result;
    }

    @Override
    public ResultGroup getDescendant(String callName, Map<String, String> attributes) {
        ResultGroup result = null;
        if (this.callName.equals(callName)) {
            ResultValue value = getValue(attributes);
            if (value != null) {
                result = new ResultGroup(callName);
                result.addValue(value);
            }
        }
        for (ResultGroup child : children()) {
            ResultGroup childDescendants = child.getDescendant(callName, attributes);
            if (childDescendants != null) {
                if (result == null) {
                    result = new ResultGroup(callName);
                }
                result = result.combineGroup(childDescendants);
            }
        }
        return result;
    }

    @Override
    public String getDisplayName() {
        return callName; 
    }
    
    
}

/*
 * Records one profiled call: its name, the frame that started it, its start and stop times in
 * milliseconds, optional string attributes and the nested calls opened while it was active.
 * Profiler links these into trees, and Profile aggregates the finished roots into results.
 */
package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a single call, or test point, inside of the classes
 * that are being profiled. It stores all of the profile data for the call.
 * 
 */
public class Call {
    private final String name;
    /**
     * Created on the first setAttribute, and a LinkedHashMap keeps attribute names in insertion
     * order. Null means no attribute was ever set.
     */
    private Map<String,String> attributes;
    /**
     * Allocated lazily by addChild; null means the call has no nested calls.
     */
    private List<Call> children;
    private StackTraceElement stackTraceElement;
    private Long start = null;
    private Long stop = null;
    
    public Call(String name, StackTraceElement stackTraceElement) {
        this.name = name;
        this.stackTraceElement = stackTraceElement;
        // Timing starts at construction. Profiler.stop later sets stop either from the clock or as
        // start plus a given duration.
        this.start = System.currentTimeMillis();
    }
    
    public void addChild(Call call) {
        if (this.children == null) {
            this.children = new ArrayList<Call>();
        }
        this.children.add(call);
    }
    
    public String getAttribute(String attributeName) {
        String result = null;
        if (this.attributes != null) {
            result = this.attributes.get(attributeName);
        }
        return result;
    }
    
    public Map<String,String> getAttributes() {
        // Unlike getAttributeNames, this returns the live map, and it returns null if no attribute
        // was ever set.
        return this.attributes;
    }
    
    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        if (this.attributes != null) {
            names.addAll(this.attributes.keySet());
        }
        return names;
    }
    
    public List<Call> getChildren() {
        // Returns a copy, so adding to or removing from the returned list leaves this call's
        // children unchanged.
        List<Call> result = new ArrayList<Call>();
        if (this.children != null) {
            result.addAll(this.children);
        }
        return result;
    }
    
    public String getName() {
        return name;
    }
    
    public Long getTime() {
        // Zero while either end is unset. For example, start 1000 and stop 1250 give 250.
        return (this.start != null && this.stop != null) ? this.stop-this.start : 0;
    }
    
    public boolean hasAttributes() {
        return this.attributes != null && !this.attributes.isEmpty();
    }
    
    public boolean hasChildren() {
        return this.children != null && this.children.size() > 0;
    }
    
    public void setAttribute(String name, String value) {
        if (this.attributes == null) {
            this.attributes = new LinkedHashMap<String,String>();
        }
        this.attributes.put(name, value);
    }

    public Long getStart() {
        return start;
    }

    public Long getStop() {
        return stop;
    }

    public StackTraceElement getStackTraceElement() {
        return stackTraceElement;
    }

    public void setStackTraceElement(StackTraceElement stackTraceElement) {
        this.stackTraceElement = stackTraceElement;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public void setStop(Long stop) {
        this.stop = stop;
    }
}

/*
 * Base for entries in the result trees, adding lookup helpers and timing text on top of the
 * abstract count, total-time, name and tree accessors. The lowercase helpers never return null:
 * missing children become an empty list, and a missing group becomes a new ResultGroup that is not
 * attached to this result.
 */
package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Result {
    
    public List<ResultGroup> children() {
        List<ResultGroup> result = this.getChildren();
        if (result == null) {
            result = new ArrayList<ResultGroup>();
        }
        return result;
    }
    
    public ResultGroup child(String callName) {
        ResultGroup result = this.getChild(callName);
        if (result == null) {
            // The new group is only returned, not added through addChild, so it carries no data
            // and the tree is unchanged.
            result = new ResultGroup(callName);
        }
        return result;
    }
    
    public ResultGroup child(String callName, Map<String,String> attributes) {
        ResultGroup result = this.getChild(callName, attributes);
        if (result == null) {
            result = new ResultGroup(callName);
        }
        return result;
    }
    
    public ResultGroup descendant(String callName) {
        ResultGroup result = this.getDescendant(callName);
        if (result == null) {
            result = new ResultGroup(callName);
        }
        return result;
    }
    
    public ResultGroup descendant(String callName, Map<String,String> attributes) {
        ResultGroup result = this.getDescendant(callName, attributes);
        if (result == null) {
            result = new ResultGroup(callName);
        }
        return result;
    }
    
    public Double getAverageTime() {
        Double result = 0D;
        Long count = this.getCount();
        if (count > 0) {
            // Divides as a double: a total of 250 over a count of 4 gives 62.5. A count of 0 skips
            // the division and gives 0.
            result = this.getTotalTime() / new Double(count);
        }
        return result;
    }
    
    public String metricsString() {
        return this.metricsString(0);
    }
    
    public String metricsString(int indent) {
        String result;
        // The padding spec is built only when indent is positive. An indent of 3 puts three spaces
        // before the ten-character total.
        if (indent > 0) {
            result = String.format(
                                   "%"+indent+"s%10d (%10.5f * %5d)",
                                   "",
                                   this.getTotalTime(),
                                   this.getAverageTime(),
                                   this.getCount()
                                   );
        } else {
            result = String.format(
	                           "%10d (%10.5f * %5d)",
	                           this.getTotalTime(),
	                           this.getAverageTime(),
	                           this.getCount()
	                           );
        }
        return result;
    }
    
    @Override
    public String toString() {
        return this.toString(60);
    }

    public String toString(int width) {
        // The display name is left-justified to width, followed by the total, the average with
        // five decimals and the count. For example, a total of 250 with a count of 4 prints 250
        // (62.50000 * 4), each number padded to its column.
        String result = String.format(
                                      "%-"+width+"s %10d (%10.5f * %5d)",
                                      this.getDisplayName(),
                                      this.getTotalTime(),
                                      this.getAverageTime(),
                                      this.getCount()
                                      );
        return result;
    }
    
    public abstract Long getCount();

    public abstract Long getTotalTime();
    
    public abstract String getDisplayName();
    
    public abstract ResultValue addCall(Call call);
    
    public abstract void addChild(ResultGroup child);
    
    public abstract List<ResultGroup> getChildren();
    
    public abstract ResultGroup getChild(String callName);
    
    public abstract ResultGroup getChild(String callName, Map<String,String> attributes);
    
    public abstract ResultGroup getDescendant(String callName);
    
    public abstract ResultGroup getDescendant(String callName, Map<String,String> attributes);
}

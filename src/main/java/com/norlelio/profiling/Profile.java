/*
 * Aggregates finished root calls into two result trees and prints or counts them. addCall feeds
 * each call tree into a graph, where each call's group sits under the result value of its parent
 * so nesting is kept. It also feeds the list, where every call at any depth is filed under a
 * top-level group of its own name. The print methods walk one tree, indenting two spaces per
 * level, and the statistics walk counts groups, values and attributes in each tree. Profiler
 * synchronizes on this object around addCall and clear.
 */
package com.norlelio.profiling;

import java.io.PrintStream;
import java.io.PrintWriter;

public class Profile {
    private final ResultRoot resultsGraph = new ResultRoot("Results Graph");
    private final ResultRoot resultsList = new ResultRoot("Results List");
    
    
    /*--------------------------------------------------------------------------
      CONSTRUCTORS
      -------------------------------------------------------------------------*/
    
    public Profile() {}
    
    
    /*--------------------------------------------------------------------------
      INSTANCE METHODS
      -------------------------------------------------------------------------*/
    
    public void addCall(Call call) {
        // Add the call to the results graph.
        this.addCallToResultsGraph(call);
        // Add the call to the results list.
        this.addCallToResultsList(call);
    }
    
    /**
     * Top-level graph groups are keyed by name only, so every root call named, say, load lands in
     * the same group wherever it was started.
     */
    private void addCallToResultsGraph(Call call) {
        // Find if a result group exists for this call as a child of the results graph.
        ResultGroup group = this.resultsGraph.getChild(call.getName());
        // If there is no result group found, then create a new one as a child
        // of the results graph.
        if (group == null) {
            group = new ResultGroup(call.getName());
            this.resultsGraph.addChild(group);
        }
        // Add the call to the result value for the call group.
        this.addCallToResultsGraph(call, group);
    }
    
    /**
     * Child groups are looked up under the value returned by group.addCall, not under the group
     * itself, so a child's placement depends on which value its parent call was filed into. The
     * same child name under two different parent values gives two separate groups.
     */
    private void addCallToResultsGraph(Call call, ResultGroup group) {
        // Add the call to the result group, this will create a result value if
        // a result value does not already exist.
        ResultValue value = group.addCall(call);
        // If the child call has children then find an existing result group for
        // each of the child calls and have them handle finding or adding the
        // call.
        if (call.hasChildren()) {
            for (Call childCall : call.getChildren()) {
                ResultGroup childGroup = value.getChild(childCall.getName());
                if (childGroup == null) {
                    childGroup = new ResultGroup(childCall.getName());
                    value.addChild(childGroup);
                }
                this.addCallToResultsGraph(childCall, childGroup);
            }
        }
    }
    
    /**
     * Recurses without a parent group, so a call nested three levels deep is filed beside the
     * roots. A root a with a child b yields two top-level groups, a and b.
     */
    private void addCallToResultsList(Call call) {
        // Find if a result group exists for this call as a child of the results list.
        ResultGroup group = this.resultsList.getChild(call.getName());
        // If there is no result group found, then create a new one as a child
        // of the results list.
        if (group == null) {
            group = new ResultGroup(call.getName());
            this.resultsList.addChild(group);
        }
        // Add the call to the result value for the call group.
        group.addCall(call);
        // If the child call has children then add them as well.
        if (call.hasChildren()) {
            for (Call childCall : call.getChildren()) {
                this.addCallToResultsList(childCall);
            }
        }
    }
    
    public void clear() {
        this.resultsGraph.clear();
        this.resultsList.clear();
    }
    
    public ResultRoot graph() {
        return this.resultsGraph;
    }
    
    public ResultRoot list() {
        return this.resultsList;
    }
    
    public ResultRoot getResultsGraph() {
        return this.resultsGraph;
    }
    
    public ResultRoot getResultsList() {
        return this.resultsList;
    }
    
    public void printCallGraph(PrintStream stream) {
        // A PrintWriter wrapped around a PrintStream buffers its output, which is why every print
        // method ends with flush.
        PrintWriter writer = new PrintWriter(stream);
        this.printCallGraph(writer, 0, null);
    }
    
    public void printCallGraph(PrintStream stream, Integer tabs, ResultGroup result) {
        PrintWriter writer = new PrintWriter(stream);
        this.printCallGraph(writer, tabs, result);
    }
    
    public void printCallGraph(PrintWriter writer) {
        this.printCallGraph(writer, 0, null);
    }
    
    public void printCallGraph(PrintWriter writer, Integer tabs, ResultGroup result) {
        // A null result means print the whole graph: each top-level group is printed at the given
        // indent, and recursion then passes a group.
        if (result == null) {
            for (ResultGroup root : this.resultsGraph.children()) {
                this.printCallGraph(writer, tabs, root);
            }
        } else {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < tabs; i++) {
                buffer.append("  ");
            }
            // The width shrinks by two per level to match the two-space indent, so the time
            // columns stay aligned. At tabs 2 the line has 4 spaces plus a 56-character name
            // field, still 60 characters before the times.
            writer.println(buffer.toString()+result.toString(60-tabs*2));
            for (ResultGroup child : result.children()) {
                this.printCallGraph(writer, tabs+1, child);
            }
        }
        writer.flush();
    }
    
    public void printGroupedCallGraph(PrintStream stream) {
        PrintWriter writer = new PrintWriter(stream);
        this.printGroupedCallGraph(writer, 0, null);
    }
    
    public void printGroupedCallGraph(PrintStream stream, Integer tabs, ResultGroup result) {
        PrintWriter writer = new PrintWriter(stream);
        this.printGroupedCallGraph(writer, tabs, result);
    }
    
    public void printGroupedCallGraph(PrintWriter writer, Integer tabs, ResultGroup result) {
        if (result == null) {
            for (ResultGroup root : this.resultsGraph.children()) {
                this.printGroupedCallGraph(writer, tabs, root);
            }
        } else {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < tabs; i++) {
                buffer.append("  ");
            }
            // Prints each value of the group instead of the group's combined line, then prints the
            // child groups hanging under that value one level deeper.
            for (ResultValue value : result.getValues()) {
                writer.println(buffer.toString()+value.toString(60-tabs*2));
                for (ResultGroup child : value.children()) {
                    this.printGroupedCallGraph(writer, tabs+1, child);
                }
            }
        }
        writer.flush();
    }
    
    public void printCallList(PrintStream stream) {
        PrintWriter writer = new PrintWriter(stream);
        this.printCallList(writer, 0, null);
    }
    
    public void printCallList(PrintStream stream, Integer tabs, ResultGroup result) {
        PrintWriter writer = new PrintWriter(stream);
        this.printCallList(writer, tabs, result);
    }
    
    public void printCallList(PrintWriter writer) {
        this.printCallList(writer, 0, null);
    }
    
    /**
     * Does not recurse into children, because addCallToResultsList only adds groups at the top
     * level of the list.
     */
    public void printCallList(PrintWriter writer, Integer tabs, ResultGroup result) {
        if (result == null) {
            for (ResultGroup root : this.resultsList.children()) {
                this.printCallList(writer, tabs, root);
            }
        } else {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < tabs; i++) {
                buffer.append("  ");
            }
            writer.println(buffer.toString()+result.toString(60-tabs*2));
        }
        writer.flush();
    }
    
    public void printGroupedCallList(PrintStream stream) {
        PrintWriter writer = new PrintWriter(stream);
        this.printGroupedCallList(writer, 0, null);
    }
    
    public void printGroupedCallList(PrintStream stream, Integer tabs, ResultGroup result) {
        PrintWriter writer = new PrintWriter(stream);
        this.printGroupedCallList(writer, tabs, result);
    }
    
    public void printGroupedCallList(PrintWriter writer) {
        this.printGroupedCallList(writer, 0, null);
    }
    
    public void printGroupedCallList(PrintWriter writer, Integer tabs, ResultGroup result) {
        if (result == null) {
            for (ResultGroup root : this.resultsList.children()) {
                this.printGroupedCallList(writer, tabs, root);
            }
        } else {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < tabs; i++) {
                buffer.append("  ");
            }
            // Prints one line per value of each top-level group, with no deeper levels.
            for (ResultValue value : result.getValues()) {
                writer.println(buffer.toString()+value.toString(60-tabs*2));
            }
        }
        writer.flush();
    }
    
    public void printStatistics(PrintStream stream) {
        this.printStatistics(new PrintWriter(stream), 0);
    }
    
    public void printStatistics(PrintStream stream, Integer tabs) {
        this.printStatistics(new PrintWriter(stream), tabs);
    }
    
    public void printStatistics(PrintWriter writer) {
        this.printStatistics(writer, 0);
    }
    
    /**
     * Each row pads its label to 50 characters less two per tab and right-aligns the count in 10
     * characters. At tabs 1 the label field is 48 characters after two spaces of indent.
     */
    public void printStatistics(PrintWriter writer, Integer tabs) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < tabs; i++) {
            buffer.append("  ");
        }
        // Both trees are walked afresh on every call, and nothing is cached between prints.
        Statistic graphStatistics = this.calculateStatistics(this.resultsGraph);
        Statistic listStatistics = this.calculateStatistics(this.resultsList);
        writer.println(
            buffer.toString()+
            String.format(
                "%-"+(50-tabs*2)+"s %10d",
                "Call Graph Total Result Objects",
                graphStatistics.resultValues
            )
        );
        writer.println(
            buffer.toString()+
            String.format(
                "%-"+(50-tabs*2)+"s %10d",
                "Call Graph Total Result Group Objects",
                graphStatistics.resultGroups
            )
        );
        writer.println(
            buffer.toString()+
            String.format(
                "%-"+(50-tabs*2)+"s %10d",
                "Call Graph Total Attributes",
                graphStatistics.attributes
            )
        );
        writer.println(
            buffer.toString()+
            String.format(
                "%-"+(50-tabs*2)+"s %10d",
                "Call List Total Result Objects",
                listStatistics.resultValues
            )
        );
        writer.println(
            buffer.toString()+
            String.format(
                "%-"+(50-tabs*2)+"s %10d",
                "Call List Total Result Group Objects",
                listStatistics.resultGroups
            )
        );
        writer.println(
            buffer.toString()+
            String.format(
                "%-"+(50-tabs*2)+"s %10d",
                "Call List Total Attributes",
                listStatistics.attributes
            )
        );
        writer.flush();
    }
    
    private Statistic calculateStatistics(ResultRoot root) {
        Statistic statistic = new Statistic();
        for (ResultGroup group : root.getChildren()) {
            this.calculateStatistics(group, statistic);
        }
        return statistic;
    }
    
    /**
     * Counts each group once, then each of its values, and through those values recurses into the
     * child groups.
     */
    private void calculateStatistics(ResultGroup group, Statistic statistic) {
        statistic.resultGroups++;
        for (ResultValue value : group.values()) {
            this.calculateStatistics(value, statistic);
        }
    }
    
    private void calculateStatistics(ResultValue value, Statistic statistic) {
        statistic.resultValues++;
        // Adds the number of attribute names each value reports.
        statistic.attributes += value.getAttributeNames().size();
        for (ResultGroup group : value.children()) {
            this.calculateStatistics(group, statistic);
        }
    }
    
    /**
     * Mutable counters shared by one walk. Each walk starts from a new instance, so counts never
     * carry over between calls.
     */
    private static class Statistic {
        public Integer attributes = 0;
        public Integer resultGroups = 0;
        public Integer resultValues = 0;
    }
}

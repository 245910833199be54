/*
 * Drives a Profiler with fixed stop times for two requests, /a and /b, each holding one query, and
 * checks the exact text of every Profile report and of its statistics. The print helper captures a
 * report through a PrintStream and squeezes the column padding so the expected lines compare word
 * by word, while a last check on raw output keeps the metric columns aligned across indent levels.
 */
package com.norlelio.profiling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;
import org.junit.Test;

public class ProfileTest {
    
    /**
     * Prints a report and returns its lines with the padding after each column folded to one
     * space; the indent at the start of a line stays.
     */
    private static String[] print(Consumer<PrintStream> report) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        report.accept(new PrintStream(bytes));
        // The regex folds a run of spaces only after a non-space character, so leading indent such
        // as "  query" survives while alignment padding becomes one space.
        return bytes.toString().replaceAll("(\\S) +", "$1 ").split("\\R");
    }
    
    @Test
    public void printsReports() throws Exception {
        Profiler profiler = new Profiler();
        for (String path : new String[] {"/a", "/b"}) {
            profiler.start("request");
            profiler.setAttribute("path", path);
            profiler.start("query");
            // Explicit times make the totals exact: request 10+20 = 30 with mean 15.00000, query
            // 4+6 = 10 with mean 5.00000.
            profiler.stop("query", path.equals("/a") ? 4L : 6L);
            profiler.stop("request", path.equals("/a") ? 10L : 20L);
        }
        Profile profile = profiler.buildProfile();
        
        assertArrayEquals(new String[] {
            "request 30 ( 15.00000 * 2)",
            "  query 10 ( 5.00000 * 2)"
        }, print(profile::printCallGraph));
        assertArrayEquals(new String[] {
            "request [path=/a] 10 ( 10.00000 * 1)",
            "  query 4 ( 4.00000 * 1)",
            "request [path=/b] 20 ( 20.00000 * 1)",
            "  query 6 ( 6.00000 * 1)"
        }, print(profile::printGroupedCallGraph));
        assertArrayEquals(new String[] {
            "request 30 ( 15.00000 * 2)",
            "query 10 ( 5.00000 * 2)"
        }, print(profile::printCallList));
        // Grouping splits request by its path attribute, but query, which carries no attribute,
        // stays one group of two calls.
        assertArrayEquals(new String[] {
            "request [path=/a] 10 ( 10.00000 * 1)",
            "request [path=/b] 20 ( 20.00000 * 1)",
            "query 10 ( 5.00000 * 2)"
        }, print(profile::printGroupedCallList));
        assertArrayEquals(new String[] {
            "    Call Graph Total Result Objects 4",
            "    Call Graph Total Result Group Objects 3",
            "    Call Graph Total Attributes 2",
            "    Call List Total Result Objects 3",
            "    Call List Total Result Group Objects 2",
            "    Call List Total Attributes 2"
        }, print(stream -> profile.printStatistics(stream, 2)));
        
        // The name column narrows with the indent, so the metric columns stay aligned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        profile.printCallGraph(new PrintStream(bytes));
        String[] lines = bytes.toString().split("\\R");
        assertEquals(lines[0].indexOf('('), lines[1].indexOf('('));
    }
}

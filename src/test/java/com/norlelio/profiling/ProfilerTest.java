/*
 * Exercises Profiler through its public calls: nesting per thread, attributes splitting request
 * values, flush dropping an open call, clear emptying the profile, overflow merging, forwarding of
 * root calls to a parent, and the exception when a stop does not match the open call.
 */
package com.norlelio.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;

public class ProfilerTest {
    
    @Test
    public void profilesNestedCallsOfEachThread() throws Exception {
        final Profiler profiler = new Profiler();
        profiler.start("request");
        profiler.setAttribute("path", "/a");
        profiler.start("query");
        // Each stop carries an explicit time, so the asserted totals are sums: request 10+20 = 30,
        // nested query 2+3 = 5.
        profiler.stop("query", 2L);
        profiler.stop("request", 10L);
        profiler.start("request");
        profiler.setAttribute("path", "/b");
        profiler.start("query");
        profiler.stop("query", 3L);
        // Another thread's call is a root of its own, not a child of this thread's open call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // get() blocks until the task ends, so the other thread's query is recorded before this
        // thread's request is stopped.
        executor.submit(() -> {
            profiler.start("query");
            profiler.stop("query", 4L);
            return null;
        }).get();
        executor.shutdown();
        profiler.stop("request", 20L);
        Profile profile = profiler.buildProfile();
        
        ResultGroup request = profile.graph().getChild("request");
        assertEquals(2L, (long) request.getCount());
        assertEquals(30L, (long) request.getTotalTime());
        assertEquals(2, request.getValues().size());
        assertEquals(2L, (long) request.getChild("query").getCount());
        assertEquals(5L, (long) request.getChild("query").getTotalTime());
        // Only the other thread's query sits at the root of the graph, while the list counts all
        // three queries, 2+3+4 = 9.
        assertEquals(1L, (long) profile.graph().getChild("query").getCount());
        assertEquals(3L, (long) profile.list().getChild("query").getCount());
        assertEquals(9L, (long) profile.list().getChild("query").getTotalTime());
        
        // The test expects job at the root after flush, so the never-stopped lost call no longer
        // acts as its parent.
        profiler.start("lost");
        profiler.flush();
        profiler.start("job");
        profiler.stop("job", 1L);
        assertEquals(1L, (long) profiler.buildProfile().graph().getChild("job").getCount());
        assertNull(profile.list().getChild("lost"));
        
        profiler.clear();
        assertEquals(0L, (long) profiler.buildProfile().graph().getCount());
    }
    
    @Test
    public void mergesOverflowedQueues() throws Exception {
        // Five jobs against a Profiler built with 2 give the overflow case this test is named for.
        Profiler profiler = new Profiler(2);
        for (int i = 0; i < 5; i++) {
            profiler.start("job");
            profiler.stop("job", 1L);
        }
        Profile profile = profiler.buildProfile();
        // Overflowed batches merge on their own threads, so wait for them a bounded while.
        long count = 0;
        // Polls up to 500 times at 10 ms, about five seconds, stopping once all five jobs are
        // counted.
        for (int i = 0; i < 500 && count < 5; i++) {
            synchronized (profile) {
                count = profile.graph().getCount();
            }
            if (count < 5) {
                Thread.sleep(10);
            }
        }
        assertEquals(5L, count);
    }
    
    @Test
    public void parentsReceiveRootCallsOnce() throws Exception {
        Profiler child = new Profiler();
        Profiler parent = new Profiler();
        // Once linked, each root call the child finishes is also recorded in the parent; the
        // nested query calls travel with their request rather than arriving a second time.
        child.addParent(parent);
        for (long time : new long[] {6L, 10L}) {
            child.start("request");
            child.start("query");
            child.stop("query", 1L);
            child.stop("request", time);
        }
        parent.start("job");
        parent.stop("job", 3L);
        
        Profile childProfile = child.buildProfile();
        assertEquals(2L, (long) childProfile.graph().getChild("request").getCount());
        assertEquals(16L, (long) childProfile.graph().getChild("request").getTotalTime());
        assertEquals(2L, (long) childProfile.list().getChild("query").getCount());
        assertNull(childProfile.graph().getChild("job"));
        Profile parentProfile = parent.buildProfile();
        assertEquals(2L, (long) parentProfile.graph().getChild("request").getCount());
        assertEquals(16L, (long) parentProfile.graph().getChild("request").getTotalTime());
        assertEquals(1L, (long) parentProfile.graph().getChild("job").getCount());
        
        // After unlinking, a third request reaches the child only: the child counts 3, the parent
        // stays at 2.
        child.removeParent(parent);
        child.start("request");
        child.stop("request", 14L);
        assertEquals(3L, (long) child.buildProfile().graph().getChild("request").getCount());
        assertEquals(2L, (long) parent.buildProfile().graph().getChild("request").getCount());
    }
    
    @Test
    public void rejectsStopsOutOfOrder() throws Exception {
        Profiler profiler = new Profiler();
        try {
            // Stopping with nothing open throws, with a null expected name and the given name
            // quoted in the message.
            profiler.stop("query");
            fail();
        } catch (IllegalProfilerStateException e) {
            assertNull(e.getExpectedCallName());
            assertTrue(e.getMessage().contains("\"query\""));
        }
        profiler.start("request");
        try {
            profiler.stop("query");
            fail();
        } catch (IllegalProfilerStateException e) {
            assertEquals("request", e.getExpectedCallName());
            assertTrue(e.getMessage().contains("\"request\"") && e.getMessage().contains("\"query\""));
            // toString is expected to list the open call and the rejected one on separate lines,
            // each with this test method's stack frame, as in "    request:
            // ...rejectsStopsOutOfOrder(ProfilerTest.java:N)".
            String[] lines = e.toString().split("\n");
            String frame = ": " + ProfilerTest.class.getName() + ".rejectsStopsOutOfOrder\\(ProfilerTest.java:\\d+\\)";
            assertTrue(lines[1].matches("    request" + frame));
            assertTrue(lines[2].matches("    query" + frame));
        }
        // The failed stop leaves request open, so stopping it properly still records its 5.
        profiler.stop("request", 5L);
        assertEquals(5L, (long) profiler.buildProfile().graph().getChild("request").getTotalTime());
    }
}

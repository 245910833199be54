/*
 * Builds three requests with path and user attributes, each holding a users query and a render
 * with an items query, then checks the lookups on ResultRoot, ResultGroup and ResultValue.
 * Attribute filters select values whose attributes contain the given map, and the get-prefixed
 * lookups are expected to return null when nothing matches.
 */
package com.norlelio.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class ResultTest {
    
    /**
     * Pairs the arguments as name, value, name, value into an insertion-ordered map; an odd count
     * throws on the missing value.
     */
    private static Map<String,String> attributes(String... namesAndValues) {
        Map<String,String> result = new LinkedHashMap<String,String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.put(namesAndValues[i], namesAndValues[i+1]);
        }
        return result;
    }
    
    private static void request(Profiler profiler, String path, String user, long time) throws Exception {
        profiler.start("request");
        profiler.setAttribute("path", path);
        profiler.setAttribute("user", user);
        profiler.start("query");
        profiler.setAttribute("table", "users");
        profiler.stop("query", 1L);
        profiler.start("render");
        profiler.start("query");
        profiler.setAttribute("table", "items");
        profiler.stop("query", 2L);
        profiler.stop("render", 3L);
        profiler.stop("request", time);
    }
    
    private static void assertGroup(long count, long totalTime, Result result) {
        assertEquals(count, (long) result.getCount());
        assertEquals(totalTime, (long) result.getTotalTime());
    }
    
    @Test
    public void queriesResults() throws Exception {
        Profiler profiler = new Profiler();
        request(profiler, "/a", "1", 10L);
        request(profiler, "/a", "2", 20L);
        request(profiler, "/b", "1", 40L);
        Profile profile = profiler.buildProfile();
        ResultRoot graph = profile.graph();
        Map<String,String> items = attributes("table", "items");
        
        // From the root.
        assertGroup(3, 70, graph.getChild("request"));
        assertGroup(1, 10, graph.child("request", attributes("path", "/a", "user", "1")));
        // descendant searches every depth: two queries per request over three requests give 6
        // calls, timed 3*(1+2) = 9.
        assertGroup(6, 9, graph.descendant("query"));
        // The items filter keeps only the query under render: 3 calls of 2 each = 6.
        assertGroup(3, 6, graph.descendant("query", items));
        assertGroup(6, 9, profile.list().getChild("query"));
        
        // From a group.
        ResultGroup request = graph.getChild("request");
        assertGroup(3, 9, request.child("render"));
        assertGroup(3, 6, request.getChild("render").child("query", items));
        assertGroup(3, 9, request.getChild("render", null));
        assertGroup(6, 9, request.descendant("query"));
        assertGroup(3, 6, request.descendant("query", items));
        // A partial filter matches both /a requests whatever the user, 10+20 = 30, and an empty
        // filter matches all three.
        assertGroup(2, 30, request.subgroup(attributes("path", "/a")));
        assertGroup(3, 70, request.subgroup(attributes()));
        assertNull(request.getSubgroup(attributes("path", "/c")));
        assertNull(request.getChild("render").getSubgroup(items));
        // Counts and times add, 2+2 = 4 calls and 30+50 = 80, while the shared /a,1 value appears
        // once among 3 values.
        ResultGroup combined = request.subgroup(attributes("path", "/a")).combineGroup(request.subgroup(attributes("user", "1")));
        assertGroup(4, 80, combined);
        assertEquals(3, combined.getValues().size());
        
        // From a value: only the calls below it, not those of its siblings.
        ResultValue value = request.getValue(attributes("path", "/a", "user", "1"));
        // A value sees only its own request: one users query of 1 and one items query of 2, so its
        // descendants total 2 calls and 3.
        assertGroup(1, 1, value.child("query", attributes("table", "users")));
        assertGroup(2, 3, value.descendant("query"));
        assertGroup(1, 2, value.descendant("query", items));
        assertNull(value.getChild("missing", items));
        assertNull(value.getDescendant("missing"));
        assertNull(value.getDescendant("missing", items));
    }
}

/*
 * Runs two simulated requests through one Profiler, each with a query and a render that holds a
 * nested query, pausing with Thread.sleep so every timed call takes real time, then builds a
 * Profile and prints its five reports in turn.
 */
import com.norlelio.profiling.Profile;
import com.norlelio.profiling.Profiler;

/**
 * Times two nested requests with a short real pause in each call, then prints every report.
 */
public class ProfilerExample {
    
    public static void main(String[] args) throws Exception {
        Profiler profiler = new Profiler();
        for (String path : new String[] {"/home", "/search"}) {
            profiler.start("request");
            profiler.setAttribute("path", path);
            profiler.start("query");
            Thread.sleep(5);
            profiler.stop("query");
            profiler.start("render");
            // A query inside render makes the same call name appear at two depths of the call
            // graph.
            profiler.start("query");
            Thread.sleep(3);
            profiler.stop("query");
            Thread.sleep(2);
            profiler.stop("render");
            profiler.stop("request");
        }
        Profile profile = profiler.buildProfile();
        System.out.println("Call graph:");
        profile.printCallGraph(System.out);
        System.out.println("Grouped call graph:");
        profile.printGroupedCallGraph(System.out);
        System.out.println("Call list:");
        profile.printCallList(System.out);
        System.out.println("Grouped call list:");
        profile.printGroupedCallList(System.out);
        System.out.println("Statistics:");
        profile.printStatistics(System.out);
    }
}

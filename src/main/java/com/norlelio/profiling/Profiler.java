/*
 * Collects nested calls per thread and hands completed root calls to an aggregation step. start
 * and stop must be paired by name on the same thread: start pushes a new call onto that thread's
 * stack and links it under the innermost open call, and stop pops it and stamps its stop time.
 * When the stack empties, the root call is queued on this profiler and on every registered parent.
 * A full queue, or buildProfile, drains the queue into a background thread that adds the calls to
 * the Profile while holding its lock.
 */
package com.norlelio.profiling;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Profiler {
    
    /*--------------------------------------------------------------------------
      CLASS MEMBERS
      -------------------------------------------------------------------------*/
    
    public static Integer DEFAULT_MAXIMUM_QUEUE_SIZE = 100;
    public static Profiler DEFAULT_PROFILER = new Profiler();
    
    
    /*--------------------------------------------------------------------------
      INSTANCE MEMBERS
      -------------------------------------------------------------------------*/
    
    private final ConcurrentHashMap<Profiler,Profiler> parents = new ConcurrentHashMap<Profiler,Profiler>();
    private final Profile profile;
    /**
     * Each thread gets its own stack, so calls from different threads never nest into each other.
     */
    private final ThreadLocal<LinkedList<Call>> activeCallStackThreadLocal = new ThreadLocal<LinkedList<Call>>();
    private LinkedBlockingQueue<Call> callQueue = null;
    /**
     * Kept alongside the queue so aggregate can work out how many calls are queued.
     */
    private Integer capacity = null;
    
    
    /*--------------------------------------------------------------------------
      CONSTRUCTORS
      -------------------------------------------------------------------------*/
    
    public Profiler() {
        this(DEFAULT_MAXIMUM_QUEUE_SIZE);
    }
    
    public Profiler(Integer capacity) {
        this.callQueue = new LinkedBlockingQueue<Call>(capacity);
        this.capacity = capacity;
        this.profile = new Profile();
    }
    
    
    /*--------------------------------------------------------------------------
      INSTANCE METHODS
      -------------------------------------------------------------------------*/
    
    public void addParent(Profiler parent) {
        this.parents.put(parent, parent);
    }

    public void clearParents() {
        this.parents.clear();
    }

    public Profiler[] getParents() {
        return this.parents.keySet().toArray(new Profiler[this.parents.size()]);
    }

    public void removeParent(Profiler parent) {
        this.parents.remove(parent);
    }
    
    public LinkedList<Call> getActiveCallStack() {
        LinkedList<Call> callStack = activeCallStackThreadLocal.get();
        if (callStack == null) {
            callStack = new LinkedList<Call>();
            activeCallStackThreadLocal.set(callStack);
        }
        return callStack;
    }
    
    public Profile buildProfile() {
        // Calling aggregate with the parameter of "true" makes the calling
        // thread wait until the aggregation of the queued calls has finished.
        this.aggregate(true);
        // The join inside aggregate ensures every call drained by this call has been added before
        // the profile is returned.
        return this.profile;
    }
    
    public void clear() {
        this.callQueue.clear();
        synchronized (this.profile) {
            this.profile.clear();
        }
    }
    
    public void flush() {
        LinkedList<Call> callStack = this.getActiveCallStack();
        // Discards only the calling thread's open calls. They are never queued, and other threads'
        // stacks are untouched.
        callStack.clear();
    }
    
    public void setAttribute(String name, String value) {
        LinkedList<Call> callStack = this.getActiveCallStack();
        Call call = callStack.peekLast();
        if (call != null) {
            call.setAttribute(name, value);
        }
    }
    
    public void start(String callName) {
        // Index 2 skips the getStackTrace frame and this method's frame, so on the usual JVM it is
        // the caller's frame.
        start(callName, Thread.currentThread().getStackTrace()[2]);
    }
    
    public void start(String callName, StackTraceElement stackTraceElement) {
        LinkedList<Call> callStack = this.getActiveCallStack();
        Call call = new Call(callName, stackTraceElement);
        // peekLast is the innermost open call; null means this call starts a new root.
        Call parentCall = callStack.peekLast();
        if (parentCall != null) {
            parentCall.addChild(call);
        }
        callStack.add(call);
    }
    
    public void stop(String callName) throws IllegalProfilerStateException {
        this.stop(
            callName,
            Thread.currentThread().getStackTrace()[2],
            null
        );
    }
    
    public void stop(String callName, StackTraceElement stackTraceElement) throws IllegalProfilerStateException {
        this.stop(
            callName,
            stackTraceElement,
            null
        );
    }

    public void stop(String callName, Long setTime) throws IllegalProfilerStateException {
        this.stop(
            callName,
            Thread.currentThread().getStackTrace()[2],
            setTime
        );
    }
    
    public void stop(String callName, StackTraceElement stackTraceElement, Long setTime) throws IllegalProfilerStateException {
        LinkedList<Call> callStack = this.getActiveCallStack();
        Call call = callStack.peekLast();
        // Both failures throw before anything is popped, so the open calls stay as they were.
        if (call == null) {
            throw new IllegalProfilerStateException(
                              callName,
                              stackTraceElement
                              );
        } else if(!call.getName().equals(callName)) {
            throw new IllegalProfilerStateException(
                              call.getName(),
                              call.getStackTraceElement(),
                              callName,
                              stackTraceElement
                              );
        } else {
            callStack.removeLast();
            // Clear the stack trace element of the call so that it no
            // longer holds an open reference that could lead to
            // memory leaks and clutter the queues.
            
            call.setStackTraceElement(null);
            // With setTime the duration is imposed: start 1000 and setTime 250 give stop 1250, so
            // getTime returns 250 whatever the clock says.
            call.setStop(setTime == null ? System.currentTimeMillis() : call.getStart()+setTime);
            
            // If the call stack is empty then add the root call to all
            // of the profilers.
            if (callStack.isEmpty()) {
                // Only a root reaches the queues, and its nested calls travel inside it. The same
                // Call instance is shared by this profiler and every parent.
                this.add(call);
                Profiler[] parents = this.getParents();
                for (Profiler parent : parents) {
                    parent.add(call);
                }
            }
        }
    }
    
    private void add(Call call) {
        // While the queue is full, keep aggregating the queued calls until
        // the queue accepts the new call.
        while (!this.callQueue.offer(call)) {
            this.aggregate(false);
        }
    }
    
    private void aggregate(boolean wait) {
        LinkedList<Call> drainQueue = new LinkedList<Call>();
        this.callQueue.drainTo(
                               drainQueue,
                               this.capacity-this.callQueue.remainingCapacity()
                               );
        // A new thread is started for each aggregation, and the Profile lock in run keeps
        // concurrent workers from adding at the same time.
        Thread aggregationThread = new AggregationThread(this, drainQueue);
        aggregationThread.start();
        try {
            if (wait) {
                aggregationThread.join();
            }
        } catch (Exception e) {
            System.err.println("ERROR: " + Profiler.class.getName() + "was unable to aggregate call queue.");
            e.printStackTrace(System.err);
        }
    }
    
    private static class AggregationThread extends Thread {
        private final LinkedList<Call> callQueue;
        private final Profiler profiler;
        
        public AggregationThread(Profiler profiler, LinkedList<Call> callQueue) {
            this.callQueue = callQueue;
            this.profiler = profiler;
        }
        
        @Override
        public void run() {
            try {
                // Holding the profile lock for the whole batch keeps clear from interleaving with
                // a half-added batch.
                synchronized(this.profiler.profile) {
                    for (Call call : this.callQueue) {
                        this.profiler.profile.addCall(call);
                    }
                }
            } catch (Exception e) {
                System.err.println(
                                         "There was a problem aggregating profiler calls."
                                         );
                e.printStackTrace(System.err);
            }
        }
    }
}

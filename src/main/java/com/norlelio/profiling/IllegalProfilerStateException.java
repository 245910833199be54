/*
 * Reports a stop request that does not match the calling thread's open calls: either no call is
 * open, or the innermost open call has a different name. The message, the getters and toString
 * give the expected and actual call names, each with the frame where that call was started or
 * stopped. Any missing frame prints as UNKNOWN.
 */
package com.norlelio.profiling;

public class IllegalProfilerStateException extends Exception {
    public final String expectedCallName;
    public final StackTraceElement expectedStackTraceElement;
    public final String actualCallName;
    public final StackTraceElement actualStackTraceElement;
    
    /**
     * Used when no call is open, so the expected name and frame stay null and toString prints only
     * the actual line.
     */
    public IllegalProfilerStateException(String actualCallName, StackTraceElement actualStackTraceElement) {
        super("The profiled call stack is empty and the \""+actualCallName+"\" call is being stopped.");
        this.actualCallName = actualCallName;
        this.actualStackTraceElement = actualStackTraceElement;
        this.expectedCallName = null;
        this.expectedStackTraceElement = null;
    }
    
    /**
     * Used on a name mismatch: expected is the innermost open call, and actual is the call the
     * caller tried to stop.
     */
    public IllegalProfilerStateException(String expectedCallName, StackTraceElement expectedStackTraceElement, String actualCallName, StackTraceElement actualStackTraceElement) {
        super(
            "The profiled call stack is expecting the \""+expectedCallName+"\" call to be "+
            "stopped and attempted to stop the \""+actualCallName+"\" call."
        );
        this.actualCallName = actualCallName;
        this.actualStackTraceElement = actualStackTraceElement;
        this.expectedCallName = expectedCallName;
        this.expectedStackTraceElement = expectedStackTraceElement;
    }
    
    public String getExpectedCallName() {
        return expectedCallName;
    }

    public StackTraceElement getExpectedStackTraceElement() {
        return expectedStackTraceElement;
    }

    public String getActualCallName() {
        return actualCallName;
    }

    public StackTraceElement getActualStackTraceElement() {
        return actualStackTraceElement;
    }
    
    /**
     * Null when no actual name was given; otherwise the name, a colon and the formatted frame.
     */
    public String getActualCallString() {
        String result = null;
        if (this.actualCallName != null) {
            result = this.actualCallName+": "+this.formatStackTraceElement(this.actualStackTraceElement);
        }
        return result;
    }
    
    public String getExpectedCallString() {
        String result = null;
        if (this.expectedCallName != null) {
            result = this.expectedCallName+": "+this.formatStackTraceElement(this.expectedStackTraceElement);
        }
        return result;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getMessage());
        if (this.expectedCallName != null) {
            buffer.append("\n").append("    ").append(this.expectedCallName).append(": ").append(this.formatStackTraceElement(this.expectedStackTraceElement));
        }
        // The actual line is always written, even when its name is null.
        buffer.append("\n").append("    ").append(this.actualCallName).append(": ").append(this.formatStackTraceElement(this.actualStackTraceElement));
        return buffer.toString();
    }
    
    private static String formatStackTraceElement(StackTraceElement element) {
        String result;
        if (element == null) {
            result = "UNKNOWN";
        } else {
            // Produces the usual stack-trace style, for example Worker.run(Worker.java:42).
            result = element.getClassName()+"."+element.getMethodName()+"("+element.getFileName()+":"+element.getLineNumber()+")";
        }
        return result;
    }
}

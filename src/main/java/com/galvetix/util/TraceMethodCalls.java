package com.galvetix.util;

/**
 * An exception created to carry trace information of method calls.
 */
public class TraceMethodCalls extends Exception {

    /**
     * Being a checked exception, any method throwing it must declare or catch it.
     */
    public TraceMethodCalls() {}

    public TraceMethodCalls(String reason) {
        super(reason);
    }

    public TraceMethodCalls(String reason, Throwable cause) {
        super(reason, cause);
    }

    public TraceMethodCalls(Throwable cause) {
        super(cause);
    }

}

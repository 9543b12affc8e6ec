package com.ellelin.xpress.mosjvm;

/**
 * Thrown when the Java class, constructor or method that Mosel asked to
 * invoke cannot be found.
 */
public class MosJvmInvocationTargetNotFoundException extends Exception {
    /**
     * Checked, so every caller of invokeFromMosel has to handle a target that is not found.
     */
    public MosJvmInvocationTargetNotFoundException(final String msg) {
        super(msg);
    }
    
    public MosJvmInvocationTargetNotFoundException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}

package com.ellelin.xpress.mosjvm.security;

/**
 * Interface for an object capable of getting the current call stack
 */
public interface CallStackProvider {

    /**
     * Get the current call stack, as an array of class names
     */
    String[] getStackTraceClasses();
}

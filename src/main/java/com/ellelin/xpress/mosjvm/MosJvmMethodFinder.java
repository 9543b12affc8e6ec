package com.ellelin.xpress.mosjvm;

/**
 * Finds a Java constructor or method by searching through a class.
 */
public interface MosJvmMethodFinder {
    /**
     * Create a new Object to search for a method with the given parameters.
     */
    public MosJvmMethodSearch newMethodSearch();
}

package com.ellelin.xpress.mosjvm;

/**
 * An exception that is thrown when requested restrictions cannot be enforced.
 */
public class MosJvmUnsupportedRestrictionsException extends Exception
{
    /**
     * Only the message is recorded; no cause is attached.
     */
    public MosJvmUnsupportedRestrictionsException(String msg) { super(msg); }
}

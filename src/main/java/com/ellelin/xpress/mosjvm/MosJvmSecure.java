package com.ellelin.xpress.mosjvm;

/**
 * Adds pathcheck, taking the same context and handle pair as MosJvmNative.pathcheck.
 */
public interface MosJvmSecure extends MosJvm
{
    boolean pathcheck(long context, long handle, String path, boolean write);
}

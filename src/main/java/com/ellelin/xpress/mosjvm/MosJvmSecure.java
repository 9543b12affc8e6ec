package com.ellelin.xpress.mosjvm;

/**
 * Adds pathcheck, taking the same pair of contexts as MosJvmNative.pathcheck.
 */
public interface MosJvmSecure extends MosJvm
{
    boolean pathcheck(long mosctx, long mosjvmctx, String path, boolean write);
}

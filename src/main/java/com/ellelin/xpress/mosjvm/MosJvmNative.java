package com.ellelin.xpress.mosjvm;

import java.io.IOException;

/**
 * Implemented in native code. Every call passes the Mosel context and the mosjvm.dso context as long values.
 */
public class MosJvmNative {
    public static native void writeToOutputStream(long mosctx, long mosjvmctx, byte[] buf, int offset, int numBytes) throws IOException;
    public static native void writeToErrorStream(long mosctx, long mosjvmctx, byte[] buf, int offset, int numBytes);
    public static native boolean pathcheck(long mosctx, long mosjvmctx, String path, boolean write);
    public static native boolean chkinterrupt(long mosctx, long mosjvmctx);
}

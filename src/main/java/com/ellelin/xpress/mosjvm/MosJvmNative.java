package com.ellelin.xpress.mosjvm;

import java.io.IOException;

/**
 * Implemented in native code. Every call passes a context and a handle as long values.
 */
public class MosJvmNative {
    public static native void writeToOutputStream(long context, long handle, byte[] buf, int offset, int numBytes) throws IOException;
    public static native void writeToErrorStream(long context, long handle, byte[] buf, int offset, int numBytes);
    public static native boolean pathcheck(long context, long handle, String path, boolean write);
    public static native boolean chkinterrupt(long context, long handle);
}

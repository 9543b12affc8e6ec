/*
 * Callbacks into the native Mosel side: write bytes to a context's output or error stream, and
 * poll whether an interruption was requested.
 */
package com.ellelin.xpress.mosjvm;

import java.io.IOException;

public interface MosJvm {
    void writeToOutputStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) throws IOException;
    void writeToErrorStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len);
    boolean chkinterrupt(long mosctx, long mosjvmctx);
}

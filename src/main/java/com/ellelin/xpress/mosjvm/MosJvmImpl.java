/*
 * Bridges Java calls to mosjvm.dso: the constructor loads the library, and the native get and set
 * methods hold the registered MosJvmSecure instance. Each callback forwards to MosJvmNative only
 * while MosJvmEnv.isConnected is true. Otherwise writes are dropped, pathcheck returns false and
 * chkinterrupt throws.
 */
package com.ellelin.xpress.mosjvm;

import java.io.File;
import java.io.IOException;

public class MosJvmImpl implements MosJvmSecure {
    /**
     * Synchronized, so concurrent calls load the library one at a time.
     */
    public static synchronized MosJvmImpl init(String dsopath) {
        return new MosJvmImpl(dsopath);
    }

    public native static MosJvmSecure get();
    public native static void set(MosJvmSecure impl);
    
    private MosJvmImpl(String dsopath) {
        final File dsoFile = new File(new File(dsopath), "mosjvm.dso");
        // System.load requires an absolute path, so dsopath is first resolved against the working
        // directory.
        System.load(dsoFile.getAbsolutePath());
    }

    @Override
    public void writeToOutputStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) throws IOException {
        // Output is dropped while not connected to Mosel
        if(MosJvmEnv.isConnected) {
            MosJvmNative.writeToOutputStream(mosctx, mosjvmctx, bytes, off, len);
        }
    }

    @Override
    public void writeToErrorStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) {
        // Output is dropped while not connected to Mosel
        if(MosJvmEnv.isConnected) {
            MosJvmNative.writeToErrorStream(mosctx, mosjvmctx, bytes, off, len);
        }
    }

    @Override
    public boolean pathcheck(long mosctx, long mosjvmctx, String path, boolean checkWrite) {
        if(MosJvmEnv.isConnected) {
            return MosJvmNative.pathcheck(mosctx, mosjvmctx, path, checkWrite);
        } else {
            // While disconnected, no path passes the check.
            return false;
        }
    }
    
    @Override
    public boolean chkinterrupt(long mosctx, long mosjvmctx) {
        if(MosJvmEnv.isConnected) {
            return MosJvmNative.chkinterrupt(mosctx, mosjvmctx);
        } else {
            // Interruption checks are only valid while connected
            throw new IllegalStateException("Should never call chkinterrupt when not connected to MosJvmEnv");
        }
    }
}

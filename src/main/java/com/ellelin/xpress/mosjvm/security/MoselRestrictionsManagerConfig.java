package com.ellelin.xpress.mosjvm.security;

/**
 * A class that provides access via native methods to MoselRestrictionsManager's configuration.
 * 
 */
public class MoselRestrictionsManagerConfig {

    public static native void lock();

    /**
     * The manager stored here is the one MoselRestrictionsManager returns as its next security
     * manager.
     */
    public static native void setNextSecurityManager(SecurityManager manager);

    public static native SecurityManager getNextSecurityManager();
    
    /**
     * @return true if the given restriction is in effect.
     */
    public static native boolean checkSecurityRestriction(int restriction);
    
    /**
     * @return Is any restriction in effect?
     */
    public static native boolean isRestricted();

    public static native void addAdditionalReadablePath(String path);

    public static native boolean isAdditionalReadablePath(String path);

    /**
     * Mark a native library as allowed.
     */
    public static native void addAllowedNativeLibrary(String libraryPath);

    public static native boolean isAllowedNativeLibrary(String libraryPath);
}

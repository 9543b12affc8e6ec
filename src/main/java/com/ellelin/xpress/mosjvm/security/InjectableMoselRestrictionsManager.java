package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmSecure;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link AbstractMoselRestrictionsManager} that allows for all configuration to
 * be done explicitly using methods on the class.
 */
public class InjectableMoselRestrictionsManager extends AbstractMoselRestrictionsManager {

    /** Next security manager (can be null, always consulted first if not) */
    private SecurityManager nextSecurityManager;

    /** Mosel security restrictions to be applied */
    private Set<MoselRestriction> moselRestrictions = Collections.emptySet();

    /** Additional readable paths */
    private Set<String> additionalReadablePaths = Collections.emptySet();

    /** Set of library names that we are allowed to load */
    private Set<String> allowedNativeLibraries = Collections.emptySet();

    /** Source for stack-trace class-name lists */
    private CallStackProvider callStackProvider = new CallStackProviderImpl();

    /** We need a reference to {@link MosJvmSecure} so that we can make file path check calls */
    private MosJvmSecure mosjvm;

    /**
     * Defaults: no next manager, no restrictions, so nothing is restricted mode; mosjvm stays null
     * until setMosJvm is called.
     */
    public InjectableMoselRestrictionsManager() {}

    /** Specify next security manager (nullable) */
    public void setNextSecurityManager(SecurityManager securityManager) {
        this.nextSecurityManager = securityManager;
    }

    @Override
    protected SecurityManager getNextSecurityManager() {
        return nextSecurityManager;
    }

    /** Specify list of Mosel security restrictions to honour */
    public void setSecurityRestrictions(Collection<MoselRestriction> restrictions) {
        // The setters copy into a new HashSet, so later changes to the caller's collection have no
        // effect. A null argument throws NullPointerException.
        this.moselRestrictions = new HashSet<>(restrictions);
    }

    @Override
    protected boolean checkSecurityRestriction(MoselRestriction restriction) {
        return moselRestrictions.contains(restriction);
    }

    @Override
    protected boolean isRestricted() {
        // Any single restriction switches on restricted mode. With an empty set, every restriction
        // check is false and only exitVM is still refused.
        return !moselRestrictions.isEmpty();
    }

    /** Set the additional readable paths to allow */
    public void setAdditionalReadablePaths(Collection<String> paths) {
        this.additionalReadablePaths = new HashSet<>(paths);
    }

    @Override
    protected boolean isAdditionalReadablePath(String path) {
        for (String p : additionalReadablePaths) {
            // Allow the path if either equal or begins with additional readable path as a directory path element,
            // eg "/a/b" allowed if "/a" is an additional readable path, but not "/ab".
            if (path.equals(p) || path.startsWith(p+File.separatorChar)) {
                return true;
            }
        }
        return false;
    }

    /** Set the list of native libraries to allow */
    public void setAllowedNativeLibraries(Collection<String> libs) {
        this.allowedNativeLibraries = new HashSet<>(libs);
    }

    @Override
    protected boolean isAllowedNativeLibrary(String libraryName) {
        // Exact, case-sensitive match on the name after "loadLibrary.".
        return allowedNativeLibraries.contains(libraryName);
    }

    /** Set the call-stack provider */
    public void setCallStackProvider(CallStackProvider callStackProvider) {
        this.callStackProvider = callStackProvider;
    }

    @Override
    protected CallStackProvider getCallStackProvider() {
        return callStackProvider;
    }

    /** Set the MosJVM instance */
    public void setMosJvm(MosJvmSecure mosjvm) {
        this.mosjvm = mosjvm;
    }

    @Override
    protected MosJvmSecure getMosJvm() {
        // Null until setMosJvm is called; it is read only when a file check reaches the native
        // path check.
        return mosjvm;
    }
}

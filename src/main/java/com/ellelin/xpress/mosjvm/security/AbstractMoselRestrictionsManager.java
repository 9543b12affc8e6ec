package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmSecure;
import com.ellelin.xpress.mosjvm.context.MoselContextManager;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.SerializablePermission;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AllPermission;
import java.security.Permission;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.logging.LoggingPermission;
import java.util.stream.Collectors;

import javax.net.ssl.SSLPermission;
import javax.security.auth.AuthPermission;
import javax.security.auth.PrivateCredentialPermission;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.ServicePermission;
import javax.sound.sampled.AudioPermission;

/**
 * Security manager used to enforce Mosel restrictions on code running within the JVM.
 *
 * Implements {@link SecurityManager#checkPermission(Permission)} to intercept all security checks.
 * The next security manager, if any, is consulted first; the requested {@link Permission} is then
 * checked against the Mosel restrictions currently in force.
 */
public abstract class AbstractMoselRestrictionsManager extends SecurityManager {

    /**
     * Classes that we want to pre-load in an attempt to get triggering of class initialisers to
     * happen further up the stack.
     */
    final static List<Class<?>> PRELOAD_CLASSES = Arrays.asList(
            FilePermissionActionType.class,
            Set.class,
            HashSet.class,
            List.class,
            String.class,
            File.class,
            MoselRestrictionsManagerConfig.class,
            SecurityException.class,
            URLDecoder.class,
            UnsupportedEncodingException.class,
            IllegalArgumentException.class,
            MoselRestriction.class
        );

    /** Next security manager (can be null, always consulted first before this security manager if not) */
    protected abstract SecurityManager getNextSecurityManager();

    /** Check a security restriction */
    protected abstract boolean checkSecurityRestriction(MoselRestriction restriction);

    /** Mosel context manager */
    private MoselContextManager moselContextManager;

    /**
     * Must be set before any FilePermission check reaches the native path check, because both path
     * helpers read the context pointers through this field.
     */
    public void setMoselContextManager(MoselContextManager moselContextManager) {
        this.moselContextManager = moselContextManager;
    }

    /** Is any form of non-permissive security restricted applied? */
    protected abstract boolean isRestricted();

    /** Is the specified path an additional readable path? */
    protected abstract boolean isAdditionalReadablePath(String path);

    /** Is the specified native library allowed to be loaded? */
    protected abstract boolean isAllowedNativeLibrary(String libraryName);

    /** Get the call stack provider */
    protected abstract CallStackProvider getCallStackProvider();

    /** Get the MosJvmSecure instance */
    protected abstract MosJvmSecure getMosJvm();

    /**
     * Loop order for path forms: false comes first, so the plain (absolute, undecoded) form is
     * always checked before the canonical or URL-decoded forms.
     */
    private final static boolean[] FALSE_THEN_TRUE = new boolean[]{false,true};

    /**
     * Checks a requested permission against the next security manager and then against the Mosel
     * restrictions.  For {@link java.io.FilePermission}, the path is checked with the
     * {@link com.ellelin.xpress.mosjvm.MosJvmSecure#pathcheck} native method.
     * @param perm requested {@link Permission} to check
     * @param ctx arbitrary security context (unused)
     * @throws SecurityException if permission is denied
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void checkPermission(Permission perm, Object ctx) {
        // Before checking 'perm', pass the call to the next security manager
        SecurityManager nextSecurityManager = getNextSecurityManager();
        // A denial from the next manager propagates straight out. Mosel restrictions can therefore
        // only narrow what that manager allows, never widen it.
        if (nextSecurityManager != null) {
            nextSecurityManager.checkPermission(perm);
        }

        if (perm instanceof SecurityPermission) {
            // Applies only in restricted mode. Property reads, policy and domain-combiner queries
            // and provider management pass; any other SecurityPermission name is denied.
            if (isRestricted() &&
               !perm.getName().startsWith("getProperty.") &&
               !perm.getName().equals("getDomainCombiner") &&
               !perm.getName().equals("getPolicy") &&
               !perm.getName().startsWith("insertProvider.") &&
               !perm.getName().startsWith("removeProvider.") &&
               !perm.getName().startsWith("clearProviderProperties.") &&
               !perm.getName().startsWith("putProviderProperty.") &&
               !perm.getName().startsWith("removeProviderProperty.")) {
                throw new SecurityException("SecurityPermission '"+perm.getName()+"' is disabled in Mosel restricted mode");
            }
        } else if (perm instanceof FilePermission) {
            // An action this enum does not know throws IllegalArgumentException, which propagates
            // out of checkPermission unchanged.
            final List<FilePermissionActionType> actions = FilePermissionActionType.fromActionsString(perm.getActions());
            String path = perm.getName();
            // A bare wildcard means the current directory; otherwise strip a trailing directory wildcard,
            // keeping the separator so that "/-" stays the root
            if (path.equals("*") || path.equals("-")) {
                path = new File(".").getAbsolutePath();
            } else if (path.endsWith(File.separatorChar+"*") || path.endsWith(File.separatorChar+"-")) {
                path = path.substring(0, path.length()-1);
            }
            // This pseudo-path cannot be path-checked, so it is judged only on which restrictions
            // are set.
            if (path.equals("<<ANY FILES>>")) {
                // Request for access to all files: only allowed when the matching restrictions are not set
                final Set<FilePermissionActionType> actionsToConsider = new HashSet<>(actions);
                if (actionsToConsider.remove(FilePermissionActionType.EXECUTE)) {
                    if (checkSecurityRestriction(MoselRestriction.NoExec)) {
                        throw new SecurityException("Starting subprocess denied by Mosel restrictions");
                    }
                }
                // Non-short-circuit | so READ and READLINK are both removed. With || a leftover
                // READLINK would later be reported as an unrecognised action.
                if (actionsToConsider.remove(FilePermissionActionType.READ) |
                    actionsToConsider.remove(FilePermissionActionType.READLINK)) {
                    if (checkSecurityRestriction(MoselRestriction.NoRead) ||
                        checkSecurityRestriction(MoselRestriction.NoTmp) ||
                        checkSecurityRestriction(MoselRestriction.WDOnly)) {
                        throw new SecurityException("Access to all files denied by Mosel restrictions");
                    }
                }
                if (actionsToConsider.remove(FilePermissionActionType.WRITE) |
                    actionsToConsider.remove(FilePermissionActionType.DELETE)) {
                    if (checkSecurityRestriction(MoselRestriction.NoWrite) ||
                        checkSecurityRestriction(MoselRestriction.NoTmp) ||
                        checkSecurityRestriction(MoselRestriction.WDOnly)) {
                        throw new SecurityException("Access to all files denied by Mosel restrictions");
                    }
                }
                // Anything still in the set is an action with no rule here. It is denied only in
                // restricted mode.
                if (!actionsToConsider.isEmpty()) {
                    if (isRestricted()) {
                        throw new SecurityException("FilePermission action(s) "+actions+" not recognized by MoselRestrictionsManager");
                    }
                }
            } else {
                // Check the path in each of its forms: absolute then canonical, each as given and then
                // URL-decoded (when it contains encoded characters).  Access is granted if any form passes.

                boolean ifSuccess = false;

                // Denials raised for each form of the path that was checked
                List<MoselFileAccessDeniedException> exceptions = null;

                // Tries up to four forms in order: absolute raw, absolute decoded, canonical raw,
                // canonical decoded. The first form that passes ends the search.
                outer: for (boolean ifTryCanonicalPath : FALSE_THEN_TRUE) {
                    for (boolean ifUrlDecode : FALSE_THEN_TRUE) {

                        String pathToCheck = path;

                        // Do not check this path if the 'attempt URL decode' mode was used, but no URL-encoded characters found
                        if (ifUrlDecode) {
                            // URLDecoder turns '+' into a space, so a path with either '%' or '+'
                            // gets a decoded retry.
                            if (!path.contains("%") && !path.contains("+")) {
                                continue;
                            } else {
                                try {
                                    pathToCheck = URLDecoder.decode(pathToCheck, StandardCharsets.UTF_8.name());
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    // A malformed escape such as "%zz" makes decode throw
                                    // IllegalArgumentException; that form is skipped rather than
                                    // denied.
                                    continue;
                                }
                            }
                        }

                        if (ifTryCanonicalPath) {
                            // try queries-filesystem canonical path
                            try {
                                // Queries the filesystem and resolves ".." and symbolic links. An
                                // IOException skips this form only.
                                pathToCheck = new File(pathToCheck).getCanonicalPath();
                            } catch (IOException  ex) {
                                continue;
                            }
                        } else {
                            // try absolute-lexical path
                            pathToCheck = new File(pathToCheck).getAbsolutePath();
                        }

                        try {
                            // Only MoselFileAccessDeniedException moves on to the next form. A
                            // plain SecurityException (NoExec, unrecognised actions) escapes at
                            // once without trying other forms.
                            checkFilePermissionForPath(pathToCheck, actions);
                            ifSuccess = true; break outer;
                        } catch (MoselFileAccessDeniedException ex) {
                            if (exceptions == null) {
                                exceptions = new LinkedList<>();
                            }
                            exceptions.add(ex);
                        }
                    }
                }

                // If we get here, we have tried to access the file by every means possible and
                // have failed.  Reject the request and report the exceptions and the reasons why.
                if (!ifSuccess) {
                    // Holds because the absolute raw form never reaches a continue. If no form
                    // passed, at least that one was checked and failed.
                    assert exceptions != null && !exceptions.isEmpty();
                    // Take FIRST exception, and just append the other paths for diagnostic report purposes
                    throw new MoselFileAccessDeniedException(exceptions.get(0).getPathRequested(),
                            exceptions.stream().map(MoselFileAccessDeniedException::getPathRequested).collect(Collectors.toList()));
                }
            }
        } else if (perm instanceof SerializablePermission) {
            // Permitted
        } else if (perm instanceof ReflectPermission) {
            // Permitted
        } else if (perm instanceof PropertyPermission) {
            // Permitted
        } else if (perm instanceof LoggingPermission) {
            // Permitted
        } else if (perm instanceof RuntimePermission) {
            // Names that only break are permitted in every mode. The others are denied in
            // restricted mode or under a specific restriction.
            switch (perm.getName()) {
                case "createClassLoader":
                    break;
                case "getClassLoader":
                    break;
                case "closeClassLoader":
                    break;
                case "setContextClassLoader":
                    break;
                case "enableContextClassLoaderOverride":
                    break;
                case "createSecurityManager":
                // Both creating and installing a manager are refused, so restricted code cannot
                // get out from under this one.
                case "setSecurityManager":
                    // Code called from Mosel may not replace the security manager in restricted mode
                    if (isRestricted()) {
                        throw new SecurityException("Changing security manager denied by Mosel restrictions");
                    }
                    break;
                case "shutdownHooks":
                    break;
                case "setFactory":
                    break;
                case "selectorProvider":
                    if (isRestricted()) {
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: "+perm.getName()+")");
                    }
                    break;
                case "setIO":
                    break;
                case "modifyThread":
                    break;
                case "stopThread":
                    break;
                case "modifyThreadGroup":
                    break;
                case "readFileDescriptor":
                    // direct read of open files rather than their paths
                    if (isRestricted()) {
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: "+perm.getName()+")");
                    }
                    break;
                case "writeFileDescriptor":
                    // direct write of open files rather than their paths
                    if (isRestricted()) {
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: "+perm.getName()+")");
                    }
                    break;
                case "getFileSystemAttributes":
                    break;
                case "accessDeclaredMembers":
                    break;
                case "queuePrintJob":
                    // don't allow to print
                    if (isRestricted()) {
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: "+perm.getName()+")");
                    }
                    break;
                case "getStackTrace":
                    break;
                case "setDefaultUncaughtExceptionHandler":
                    break;
                case "charsetProvider":
                    break;
                case "getProtectionDomain":
                    break;
                case "accessSystemModules":
                    break;
                case "preferences":
                    if (isRestricted()) {
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: "+perm.getName()+")");
                    }
                    break;
                case "localeServiceProvider":
                case "fileSystemProvider":
                    break;
                // Requires the innermost frames to be exactly this class, then ReflectionFactory,
                // AccessController and ObjectStreamClass, with repeats collapsed. Two lists cover
                // both package names.
                case "reflectionFactoryAccess":
                    // Only permitted when requested by object serialization through the reflection factory
                    // (jdk.internal or sun package, depending on the Java version)
                    if (isRestricted() &&
                            !isCalledFromStackTrace(AbstractMoselRestrictionsManager.class.getCanonicalName(),
                                                    "jdk.internal.reflect.ReflectionFactory",
                                                    "java.security.AccessController",
                                                    "java.io.ObjectStreamClass") &&
                            !isCalledFromStackTrace(AbstractMoselRestrictionsManager.class.getCanonicalName(),
                                                    "sun.reflect.ReflectionFactory",
                                                    "java.security.AccessController",
                                                    "java.io.ObjectStreamClass")) {
                        throw new SecurityException("Operation denied by Mosel security restrictions (disallowed permission: "+perm.getName()+")");
                    }
                    break;
                default:
                    // Denied regardless of isRestricted, so System.exit is never permitted. The
                    // prefix match covers every "exitVM.<status>" name.
                    if (perm.getName().startsWith("exitVM")) {
                        // no bringing down of Mosel
                        throw new SecurityException("System.exit not permitted in code called from Mosel");
                    } else if (perm.getName().startsWith("getenv.")) {
                        final String envVarName = perm.getName().substring("getenv.".length());
                        // Gated on the FAC restriction alone, not on isRestricted. The variable
                        // name is the text after "getenv.".
                        if (checkSecurityRestriction(MoselRestriction.FAC)) {
                            // 'DISPLAY' is always readable
                            if (!envVarName.equals("DISPLAY")) {
                                throw new SecurityException("Access to environment variable '" + envVarName + "' is blocked by Mosel security restrictions");
                            }
                        }
                    } else if (perm.getName().startsWith("loadLibrary.")) {
                        // Library loading is checked only under NoExec. The name after
                        // "loadLibrary." must match an allowed entry exactly.
                        if (checkSecurityRestriction(MoselRestriction.NoExec)) {
                            final String libName = perm.getName().substring("loadLibrary.".length());
                            if (!isAllowedNativeLibrary(libName)) {
                                throw new SecurityException("Load native library '" + libName + "' is blocked by Mosel security restrictions");
                            }
                        }
                    } else if (perm.getName().startsWith("accessClassInPackage.")) {
                        // Permitted
                    } else if (perm.getName().equals("loggerFinder")) {
                        // Permitted
                    } else if (perm.getName().equals("getStackWalkerWithClassReference")) {
                        // Permitted
                    } else if (perm.getName().equals("defineClass")) {
                        // Permitted
                    } else if (perm.getName().startsWith("defineClassInPackage.")) {
                        // Deny definition of classes in java.*, sun.* or this security package; other packages permitted.
                        if (isRestricted()) {
                            final String pkgName = perm.getName().substring("defineClassInPackage.".length());
                            if (pkgName.startsWith("java.") || pkgName.startsWith("sun.") || pkgName.startsWith("com.ellelin.xpress.mosjvm.security.")) {
                                throw new SecurityException("Operation denied by Mosel security strictions (attempt to define class in package '" + pkgName + "')");
                            }
                        }
                    } else {
                        if (isRestricted()) {
                            throw new SecurityException("RuntimePermission '" + perm.getName() + "' not recognized by MoselRestrictionsManager");
                        }
                    }
                    break;
            }
        } else if (perm instanceof NetPermission) {
            // Do not allow the network settings and credentials to be modified
            if (isRestricted()) {
                // Getters and specifyStreamHandler pass; setters, password requests and unknown
                // names are denied, but only in restricted mode.
                switch (perm.getName()) {
                    case "setDefaultAuthenticator":
                        throw new SecurityException("Modification of network permissions is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "requestPasswordAuthentication":
                        throw new SecurityException("Modification of network permissions is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "getProxySelector":
                        break;
                    case "setProxySelector":
                        throw new SecurityException("Modification of network permissions is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "getCookieHandler":
                        break;
                    case "setCookieHandler":
                        throw new SecurityException("Modification of network permissions is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "getResponseCache":
                        break;
                    case "setResponseCache":
                        throw new SecurityException("Modification of network permissions is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "specifyStreamHandler":
                        break;
                    default:
                        throw new SecurityException("NetPermission '"+perm.getName()+"' not recognized by MoselRestrictionsManager");
                }
            }
        } else if (perm instanceof SocketPermission) {
            if (isRestricted()) {
                throw new SecurityException("Socket & network access is denied in Mosel restricted mode");
            }
        } else if (perm instanceof SQLPermission) {
            // Unlike most branches this depends on specific restrictions: NoDB or FAC deny it, and
            // other restrictions alone do not.
            if (checkSecurityRestriction(MoselRestriction.NoDB) || checkSecurityRestriction(MoselRestriction.FAC)) {
                throw new SecurityException("Database access is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
            }
        } else if (perm instanceof SSLPermission) {
            if (isRestricted()) {
                // Only getSSLSessionContext passes in restricted mode; known setters and unknown
                // names are denied.
                switch (perm.getName()) {
                    case "setDefaultSSLContext":
                        throw new SecurityException("Modification of SSL settings is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "setHostnameVerifier":
                        throw new SecurityException("Modification of SSL settings is denied in Mosel restricted mode (disallowed permission: "+perm.getName()+")");
                    case "getSSLSessionContext":
                        break;
                    default:
                        throw new SecurityException("SSLPermission '"+perm.getName()+"' not recognized by MoselRestrictionsManager");
                }
            }
        } else if (perm instanceof AuthPermission) {
            // Permitted
        } else if (perm instanceof PrivateCredentialPermission) {
            if (isRestricted()) {
                throw new SecurityException("Private credentials access is denied in Mosel restricted mode");
            }
        } else if (perm instanceof DelegationPermission || perm instanceof ServicePermission) {
            // Kerberos delegation
            if (isRestricted()) {
                throw new SecurityException("Kerberos delegation is denied in Mosel restricted mode");
            }
        } else if (perm instanceof AWTPermission) {
            if (isRestricted()) {
                throw new SecurityException("AWT is disabled in Mosel restricted mode");
            }
        } else if (perm instanceof AudioPermission) {
            if (isRestricted()) {
                throw new SecurityException("Audio access is denied in Mosel restricted mode");
            }
        } else if (perm instanceof AllPermission) {
            if (isRestricted()) {
                throw new SecurityException("AllPermission denied in Mosel restricted mode");
            }
        } else {
            // Deny all unrecognised permission types
            if (isRestricted()) {
                throw new SecurityException("Unrecognized permission type '"+perm.getClass()+"' denied in Mosel restricted mode");
            }
        }
    }

    /**
     * Checks a requested permission using the current security context.
     * @param perm requested {@link Permission} to check
     * @throws SecurityException if permission is denied
     */
    @Override
    public final void checkPermission(Permission perm) {
        // The context argument is ignored by the two-argument overload, so both entry points
        // behave identically.
        checkPermission(perm, this.getSecurityContext());
    }

    /**
     * Check a {@link FilePermission} for a particular path
     * @param path path to check
     * @param actions list of permission actions to apply to path
     */
    final void checkFilePermissionForPath(String path, Collection<FilePermissionActionType> actions) throws SecurityException {
        // Copied because fromActionsString returns an unmodifiable list, and the removes below
        // would throw UnsupportedOperationException on it.
        final Set<FilePermissionActionType> actionsToConsider = new HashSet<>(actions);
        if (actionsToConsider.remove(FilePermissionActionType.EXECUTE)) {
            if (checkSecurityRestriction(MoselRestriction.NoExec)) {
                throw new SecurityException("Starting subprocess denied by Mosel restrictions");
            }
        }
        if (actionsToConsider.remove(FilePermissionActionType.READ) |
            actionsToConsider.remove(FilePermissionActionType.READLINK)) {
            // Denies only when a read restriction is set and the native check rejects the path.
            // Additional readable paths are then a fallback for reads only, never for writes.
            if ((checkSecurityRestriction(MoselRestriction.NoRead) ||
                 checkSecurityRestriction(MoselRestriction.NoTmp) ||
                 checkSecurityRestriction(MoselRestriction.WDOnly)) &&
                !isPathReadableByMosel(path)) {
                if (!isAdditionalReadablePath(path)) {
                    // Thrown as MoselFileAccessDeniedException rather than a plain
                    // SecurityException so that checkPermission goes on to try the other forms of
                    // the path.
                    throw new MoselFileAccessDeniedException(path);
                }
            }
        }
        if (actionsToConsider.remove(FilePermissionActionType.WRITE) |
            actionsToConsider.remove(FilePermissionActionType.DELETE)) {
            if ((checkSecurityRestriction(MoselRestriction.NoWrite) ||
                 checkSecurityRestriction(MoselRestriction.NoTmp) ||
                 checkSecurityRestriction(MoselRestriction.WDOnly)) &&
                !isPathWritableByMosel(path)) {
                throw new MoselFileAccessDeniedException(path);
            }
        }
        if (!actionsToConsider.isEmpty()) {
            if (isRestricted()) {
                throw new SecurityException("FilePermission requested action(s) "+actionsToConsider+" not recognized by MoselRestrictionsManager");
            }
        }
    }

    /**
     * Check whether a particular file is readable by Mosel given current restrictions
     */
    private boolean isPathReadableByMosel(String path) {
        // Passes the head-of-stack pointers for the calling thread; both are 0 when no context is
        // registered on this thread.
        return getMosJvm().pathcheck(moselContextManager.getLocalContext(), moselContextManager.getLocalDsoContext(), path, false);
    }

    /**
     * Check whether a particular file is writable by Mosel given current restrictions
     */
    private boolean isPathWritableByMosel(String path) {
        return getMosJvm().pathcheck(moselContextManager.getLocalContext(), moselContextManager.getLocalDsoContext(), path, true);
    }

    /**
     * Check whether the innermost frames of the current call stack are exactly the given classes, in the given
     * order, where consecutive frames of the same class count as one.
     */
    final boolean isCalledFromStackTrace(String... classNames) {
        // Names come innermost first. The loop below overwrites entries in place and strips
        // nested-class suffixes, e.g. "a.B$1" becomes "a.B".
        String[] traceClasses = getCallStackProvider().getStackTraceClasses();
        // Simple mangling: cut off any inner class names after the $ that is put in the fully qualified name for nested classes
        for (int i=0; i<traceClasses.length; i++) {
            final int dollar = traceClasses[i].indexOf('$');
            if (dollar > -1) {
                traceClasses[i] = traceClasses[i].substring(0, dollar);
            }
        }
        // Now check for the presence of the classNames in exactly the order they are provided on the method
        // argument, with no other classes in-between.
        int j=0;
        // Matches a prefix of the trace only; frames after the last name are ignored. With names
        // [A,B], trace [A,A,B,C] matches but [A,C,B] does not.
        for (int i=0; i<classNames.length; i++) {
            // Trace exhausted before every name was matched.
            if (j == traceClasses.length) {
                return false;
            }
            if (classNames[i].equals(traceClasses[j])) {
                // match: advance on by one
                j++;
                // advance beyond any repeats of the same classname
                while (j < traceClasses.length && classNames[i].equals(traceClasses[j])) {
                    ++j;
                }
            } else {
                // no match
                return false;
            }
        }
        // Match: all classes present
        return true;
    }


}

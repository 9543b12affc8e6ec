package com.ellelin.xpress.mosjvm;

import com.ellelin.xpress.mosjvm.context.MoselContextManager;
import com.ellelin.xpress.mosjvm.context.MoselContextManagerImpl;
import com.ellelin.xpress.mosjvm.security.MoselRestrictionsManager;
import com.ellelin.xpress.mosjvm.security.MoselRestrictionsManagerConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * All state is static and process-wide. init takes effect once, and later calls only verify their
 * arguments.
 */
public class MosJvmEnv {

    /**
     * Set only after every init step has succeeded, so a call that throws leaves the environment
     * uninitialized.
     */
    private static boolean isInitialized = false;
    
    /*package*/ static MoselContextManager contextManager;
    
    /*package*/ static MosJvmMethodFinder mosJvmMethodFinder = new MosJvmMethodFinderImpl();
    
    /*package*/ static MosJvm mosJvmLink;
    
    private static String initializedDsoPath = null;
    private static String initializedClassPath = null;
    private static int initializedRestrictions = 0;
    /**
     * True while System.out and System.err are redirected to Mosel.
     */
    /*package*/ static boolean isConnected = false;
    private static PrintStream originalOutputStream = null;
    private static PrintStream originalErrorStream = null;
    private static ClassLoader initialThreadContextClassLoader = null;
    
    /**
     * Initializes the environment: loads mosjvm.dso, sets up the Mosel context
     * manager and the restrictions manager configuration, and installs the
     * restrictions manager as security manager on Java versions before 17 or
     * whenever restrictions are requested.
     * Repeated calls must pass the same arguments as the first one.
     * 
     * @param dsopath The path to the directory containing mosjvm.dso.
     * @param classpath The class path, whose entries are made readable.
     * @param restrictions The Mosel restrictions bitmask.
     */
    public static void init(final String dsopath, final String classpath,
                            final int restrictions)
            throws MosJvmUnsupportedRestrictionsException {
        if(isInitialized) {
            // The DSO, readable paths and security manager are fixed by the first call. A later
            // call with different arguments throws instead of silently keeping the first settings.
            if(!initializedDsoPath.equals(dsopath)) {
                throw new IllegalStateException("MosJvmEnv already initialized with different DSO ("
                        +initializedDsoPath+"!="+dsopath+")");
            }
            if(initializedRestrictions != restrictions) {
                throw new IllegalStateException("MosJvmEnv already initialized with different restrictions ("
                        +initializedRestrictions+"!="+restrictions+")");
            }
            if(!initializedClassPath.equals(classpath)) {
                throw new IllegalStateException("MosJvmEnv already initialized with different classpath ("
                        +initializedClassPath+"!="+classpath+")");
            }
        } else {
            final int javaMajorVersion = getJavaMajorVersion();
            // Restrictions depend on installing a security manager, and from Java 18
            // System.setSecurityManager throws by default. Nonzero restrictions are therefore
            // refused before anything is changed.
            if(javaMajorVersion >= 18 && restrictions != 0) {
                throw new MosJvmUnsupportedRestrictionsException(
                        "Mosel restrictions are not supported with Java 18 or later.");
            }
            
            // Save the initial context class loader, so it can be restored on
            // threads that have none.
            initialThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
            // Loads mosjvm.dso and registers the instance with it, so MosJvmImpl.get() works from
            // here on.
            final MosJvmImpl mosjvm = MosJvmImpl.init(dsopath);
            MosJvmImpl.set(mosjvm);
            
            contextManager = new MoselContextManagerImpl();
            
            final MoselRestrictionsManager restrMan = new MoselRestrictionsManager();
            restrMan.setMoselContextManager(contextManager);
            
            // Records whatever security manager was active before this call, ahead of the point
            // where the restrictions manager may replace it.
            MoselRestrictionsManagerConfig.setNextSecurityManager(System.getSecurityManager());
            
            final Collection<String> readablePaths = new ArrayList<>();
            readablePaths.addAll(splitPathsList(classpath));
            // Blank values are skipped because new File("") resolves to the working directory once
            // canonicalized. That would make the working directory readable.
            if(System.getProperty("java.home") != null &&
                    !System.getProperty("java.home").trim().isEmpty()) {
                // Allow reading all files under java.home.
                readablePaths.add(System.getProperty("java.home"));
            }
            // java.ext.dirs is unset on Java 9 and later. splitPathsList then returns an empty
            // list, and nothing is added.
            readablePaths.addAll(splitPathsList(System.getProperty("java.ext.dirs")));
            if(File.separatorChar == '/') {
                // Allow reading the entropy sources on Unix-like systems.
                readablePaths.add("/dev/random");
                readablePaths.add("/dev/urandom");
            }
            
            for(String path: readablePaths) {
                final File f = new File(path);
                try {
                    // Paths are stored in canonical form, with symbolic links and ".." resolved.
                    path = f.getCanonicalPath();
                } catch (IOException ex) {
                    // If we can't get the canonical path, at least use the absolute path.
                    path = f.getAbsolutePath();
                }
                MoselRestrictionsManagerConfig.addAdditionalReadablePath(path);
            }
            
            
            final Collection<String> allowedNativeLibraries = new ArrayList<>();
            
            // Allow loading the native libraries found under the bin and lib
            // directories of java.home, by path and by library name.
            if(System.getProperty("java.home") != null &&
                    !System.getProperty("java.home").trim().isEmpty()) {
                File javaHomeDir = new File(System.getProperty("java.home"));
                try {
                    javaHomeDir = javaHomeDir.getCanonicalFile();
                } catch (IOException ex) {
                    // If we cannot get the canonical file, use the absolute file
                    // instead.
                    javaHomeDir = javaHomeDir.getAbsoluteFile();
                }
                // Breadth-first walk of java.home/bin and java.home/lib, including all
                // subdirectories except those whose names start with '.'.
                final Deque<File> dirs = new LinkedList<>(Arrays.asList(new File(javaHomeDir, "bin"), new File(javaHomeDir, "lib")));
                while(!dirs.isEmpty()) {
                    final File libsDir = dirs.removeFirst();
                    if(libsDir.exists()) {
                        for(final File f : libsDir.listFiles()) {
                            if(f.isDirectory() && !f.getName().startsWith(".")) {
                                dirs.addLast(f);
                            } else {
                                final String fname = f.getName();
                                final int lastPeriodIndex = fname.lastIndexOf('.');
                                // Example: "jvm.dll" gives ext ".dll". Both its full path and the
                                // bare name "jvm" are allowed.
                                final String ext = (lastPeriodIndex >= 0) ? fname.substring(lastPeriodIndex) : "";
                                if(ext.equalsIgnoreCase(".dll") ||
                                   ext.equalsIgnoreCase(".dso")) {
                                    allowedNativeLibraries.add(f.getPath());
                                    // Substring from zero to lastPeriod to remove the extension
                                    allowedNativeLibraries.add(fname.substring(0, lastPeriodIndex));
                                } else if(fname.startsWith("lib") && lastPeriodIndex != -1) {
                                    // Unix-style library names such as libfoo.so
                                    final int firstPeriodIndex = fname.indexOf('.');
                                    // Example: "libjava.so.1" adds its full path and the name
                                    // "java", taken between "lib" and the first period. Since
                                    // lastPeriodIndex is not -1 here, a first period always
                                    // exists.
                                    allowedNativeLibraries.add(f.getPath());
                                    // Drop the "lib" prefix and everything from the first period
                                    allowedNativeLibraries.add(fname.substring(3, firstPeriodIndex));
                                }
                            }
                        }
                    }
                }
            }
            
            for(final String lib: allowedNativeLibraries) {
                MoselRestrictionsManagerConfig.addAllowedNativeLibrary(lib);
            }
            
            // Every readable path and native library must be added before this call, and the call
            // comes before the manager is installed.
            MoselRestrictionsManagerConfig.lock();

            // From Java 17 the manager is installed only for nonzero restrictions. Because those
            // were rejected above for Java 18 and later, it is never installed there.
            if(javaMajorVersion < 17 || restrictions != 0) {
                // Install the restrictions manager on Java versions before 17,
                // or whenever restrictions are requested.
                System.setSecurityManager(restrMan);
            }
            
            // The arguments are recorded so that later calls can be compared against them.
            isInitialized = true;
            initializedDsoPath = dsopath;
            initializedClassPath = classpath;
            initializedRestrictions = restrictions;
        }
    }
    
    /*package*/ static int getJavaMajorVersion() {
        return getJavaMajorVersion(System.getProperty("java.version"));
    }
    
    /**
     * Get the major version of Java based on an arbitrary java.version string.
     * For example, return 17 for "17.0.1".
     * @param javaVersion A version string like "1.8.0" or "17.0.1"
     * @return The major version
     */
    /*package*/ static int getJavaMajorVersion(String javaVersion) {
        if(javaVersion == null || javaVersion.isEmpty()) {
            throw new IllegalStateException("java.version not set.");
        }
        // Strip off the prefix 1., if it is present
        if(javaVersion.startsWith("1.")) {
            javaVersion = javaVersion.substring(2);
        }
        // After stripping the 1., expect x.y... where x is the major version number
        int firstPeriod = javaVersion.indexOf('.');
        // A version consisting of the major number only, such as "17"
        if(firstPeriod < 0 && javaVersion.chars().allMatch(Character::isDigit)) {
            firstPeriod = javaVersion.length();
        }
        // Zero means the string starts with a period, such as ".5", which has no major number.
        if(firstPeriod <= 0) {
            throw new IllegalStateException("java.version '" + javaVersion + "' has unexpected format");
        }
        return Integer.parseInt(javaVersion.substring(0, firstPeriod));
    }
    
    public static boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * Redirects System.out and System.err to the output streams of the
     * current Mosel context.
     */
    private static synchronized void connectToMosel() {
        if(!isInitialized) {
            throw new IllegalStateException("MosJVmEnv is not initialized");
        }
        if(isConnected) {
            throw new IllegalStateException("MosJVmEnv is already connected to mosjvm.dso");
        }
        
        originalErrorStream = System.err;
        originalOutputStream = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                // Single bytes go through the array overload, so every write takes the same
                // context lookup.
                write(new byte[] {(byte) b});
            }
            
            @Override
            public void write(final byte[] bytes, final int off, final int len)
                    throws IOException {
                // The context is looked up on every write rather than at connect time, so output
                // follows whichever context is registered at that moment.
                final long mosctx = contextManager.getLocalContext();
                final long dsoctx = contextManager.getLocalDsoContext();
                MosJvmImpl.get().writeToOutputStream(mosctx, dsoctx, bytes, off, len);
            }
        }));
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                write(new byte[] {(byte) b});
            }
            
            @Override
            public void write(final byte[] bytes, final int off, final int len)
                    throws IOException {
                // Unlike System.out, failures here are caught. PrintStream would otherwise swallow
                // them, and the error text would be lost.
                try {
                    final long mosctx = contextManager.getLocalContext();
                    final long dsoctx = contextManager.getLocalDsoContext();
                    MosJvmImpl.get().writeToErrorStream(mosctx, dsoctx, bytes, off, len);
                } catch(Throwable tx) {
                    // If writing to Mosel fails, fall back to the original
                    // error stream and report the failure there.
                    originalErrorStream.write(bytes, off, len);
                    // Flushed first so that the undelivered text appears before the stack trace.
                    originalErrorStream.flush();
                    tx.printStackTrace(originalErrorStream);
                }
            }
        }));
        
        isConnected = true;
    }
    
    /**
     * Restores the original System.out and System.err.
     */
    private static synchronized void disconnectFromMosel() {
        if(!isConnected) {
            throw new IllegalStateException("MosJVmEnv is not connected to mosjvm.dso");
        }
        
        // Restores the streams saved by connectToMosel. The references are then cleared so a later
        // connect starts fresh.
        System.setOut(originalOutputStream);
        System.setErr(originalErrorStream);

        originalOutputStream = null;
        originalErrorStream = null;
        
        isConnected = false;
    }
    
    /**
     * Split a path list by File.pathSeparator into a list of individual paths.
     * Empty entries are skipped.
     * @param pathsList the path list, or null
     * @return a list of individual paths, if any;  or an empty list
     */
    private static List<String> splitPathsList(final String pathsList) {
        final List<String> paths = new ArrayList<>();
        if(pathsList != null) {
            // Pattern.quote is needed because split takes a regex. On Unix "a::b" gives ["a",
            // "b"], since the empty entry is dropped.
            for(final String p : pathsList.split(Pattern.quote(File.pathSeparator))) {
                if(!p.isEmpty()) {
                    paths.add(p);
                }
            }
        }
        return paths;
    }

    /**
     * Invoke a Java constructor or method from Mosel.
     * Without an executor service the call runs on the current thread.
     * Otherwise it is submitted to the executor service while the current
     * thread polls for the result; if the current thread is interrupted or
     * Mosel reports an interruption, the call is cancelled, and if it is
     * still running 10 seconds later its call stack is printed.
     */
    public static Object invokeFromMosel(final ExecutorService executorService,
            final long mosctx, final long dsoctx, final int methodTypeCode,
            final String className, final Object obj, final String methodName,
            final String returnTypeName, final Object[] args)
            throws InvocationTargetException, IllegalAccessException,
            MosJvmInvocationTargetNotFoundException, CancellationException,
            InstantiationException {
        if(executorService == null) {
            // Invoke directly on the current thread
            return invokeFromMosel(mosctx, dsoctx, methodTypeCode, className, obj, methodName, returnTypeName, args);
        } else {
            // The context is also registered on the polling thread, so its chkinterrupt calls and
            // warning output use this context. The worker registers it again inside the private
            // overload.
            contextManager.registerContext(mosctx, dsoctx);
            // Set by the worker and read by the polling thread. It stays null until the job
            // starts, so no stack is printed for a job that never ran.
            final AtomicReference<Thread> executionThread = new AtomicReference<>();
            try {
                // Queue the main job
                final Future<Object> invocationFuture = executorService.submit(() -> {
                    executionThread.set(Thread.currentThread());
                    return invokeFromMosel(mosctx, dsoctx, methodTypeCode,
                            className, obj, methodName, returnTypeName, args);
                });
                
                Future<Object> cancellationFuture = null;
                boolean isCancelled = false;
                boolean hasOutputCancellationWarning = false;
                long cancellationTimestamp = 0;
                // Poll until the invocation (or, after a cancellation, the job
                // rethrowing it) completes, checking for interruptions on
                // each timeout.
                while(true) {
                    try {
                        // The 250 ms timeout bounds how long an interruption waits to be noticed.
                        return (cancellationFuture != null ? cancellationFuture : invocationFuture).get(250, TimeUnit.MILLISECONDS);
                    } catch(InterruptedException | TimeoutException ex) {
                        // Cancel the invocation when this thread is interrupted
                        // or Mosel requests an interruption
                        if(!isCancelled && (ex instanceof InterruptedException
                                || getNonSecurityMosJvm().chkinterrupt(mosctx, dsoctx))) {
                            isCancelled = true;
                            cancellationTimestamp = System.currentTimeMillis();
                            // cancel(true) interrupts the worker if the job is running, and a job
                            // that has not started never runs. Either way, the next get throws
                            // CancellationException at once.
                            invocationFuture.cancel(true);
                        } else {
                            // The warning is printed at most once, and only after 10000 ms have
                            // passed since the cancellation.
                            if(isCancelled && !hasOutputCancellationWarning &&
                                    executionThread.get() != null &&
                                    System.currentTimeMillis() - cancellationTimestamp > 10000) {
                                // If more than 10 seconds have passed since we
                                // first tried to cancel the Java job, print
                                // a stack trace so the user know the cause of
                                // the delay.
                                hasOutputCancellationWarning = true;
                                System.err.println("MosJVM is unable to interrupt the executing Java method, current call stack:");
                                for(StackTraceElement elem : executionThread.get().getStackTrace()) {
                                    System.err.println("     " + elem);
                                }
                            }
                        }
                    } catch(CancellationException ex) {
                        // The cancellation future's job only rethrows, so a CancellationException
                        // from it means that job was itself cancelled.
                        if(cancellationFuture != null) {
                            // The job below only rethrows inside the executor,
                            // so its future is not expected to be cancelled
                            throw new IllegalStateException("CancellationException thrown by cancellationFuture");
                        }
                        
                        // Queue a job that rethrows the cancellation exception,
                        // so it is reported as the cause of an ExecutionException
                        cancellationFuture = executorService.submit(() -> {
                            throw ex;
                        });
                    }
                }
            } catch(final ExecutionException ex) {
                // Rethrow top-level exception as long as it's expected;  
                // or rethrow as a RuntimeException.
                if(ex.getCause() != null && ex.getCause() instanceof InvocationTargetException) {
                    throw (InvocationTargetException) ex.getCause();
                } else if(ex.getCause() != null && ex.getCause() instanceof IllegalAccessException) {
                    throw (IllegalAccessException) ex.getCause();
                } else if(ex.getCause() != null && ex.getCause() instanceof MosJvmInvocationTargetNotFoundException) {
                    throw (MosJvmInvocationTargetNotFoundException) ex.getCause();
                } else if(ex.getCause() != null && ex.getCause() instanceof InstantiationException) {
                    throw (InstantiationException) ex.getCause();
                } else if(ex.getCause() != null && ex.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) ex.getCause();
                } else {
                    throw new RuntimeException(ex);
                }
            } finally {
                // Balances the registerContext call made before submitting, on every exit path.
                contextManager.deregisterContext(mosctx, dsoctx);
            }
        }
    }
    
    /**
     * Invoke a Java constructor or method from within mosjvm.dso
     * @param mosctx The pointer to the mosctx structure in mosint.dso
     * @param dsoctx The pointer to the context object within mosjvm.dso
     * @param methodTypeCode Mosel code identifying the invocation type: converted to MosJvmMethodType
     * @param className The fully-qualified Java class name for a static call; or null for an instance call
     * @param obj The object on which to invoke the method, or null for a static call
     * @param methodName The name of the method to call
     * @param returnTypeName The return type of the method to call. See the switch statement in the method.
     * @param args The arguments to pass to the constructor or method
     * @return The return value of the call, or an object built by the constructor
     */
    private static Object invokeFromMosel(long mosctx, long dsoctx, int methodTypeCode, String className, Object obj, String methodName,
                                          String returnTypeName, Object[] args)
            throws InvocationTargetException, IllegalAccessException, MosJvmInvocationTargetNotFoundException, InstantiationException {
        // Paired with deregisterContext in finally. On the executor path this runs on the worker
        // thread.
        contextManager.registerContext(mosctx, dsoctx);
        try {
            // Threads with no context class loader, such as some executor threads, get the loader
            // captured by init.
            if(Thread.currentThread().getContextClassLoader() == null &&
                    initialThreadContextClassLoader != null) {
                Thread.currentThread().setContextClassLoader(initialThreadContextClassLoader);
            }
            
            final Class<?> classToInvoke;
            if(className != null) {
                try {
                    classToInvoke = Class.forName(className);
                } catch(ClassNotFoundException ex) {
                    throw new MosJvmInvocationTargetNotFoundException("Java class '" + className + "' not found");
                }
            } else {
                // With no class name this is an instance call, so obj must be non-null here.
                classToInvoke = obj.getClass();
            }
            final MosJvmMethodSearch methodSearch = mosJvmMethodFinder.newMethodSearch()
                    .setClass(classToInvoke)
                    .setMethodType(MosJvmMethodType.fromCode(methodTypeCode))
                    .setName(methodName)
                    .setArgs(args);
            // Only these six return type names are accepted. Any other name throws before the
            // search.
            switch(returnTypeName) {
                case "void":
                    methodSearch.setReturnType(void.class);
                    break;
                case "int":
                    methodSearch.setReturnType(int.class);
                    break;
                case "double":
                    methodSearch.setReturnType(double.class);
                    break;
                case "boolean":
                    methodSearch.setReturnType(boolean.class);
                    break;
                case "java.lang.String":
                    methodSearch.setReturnType(String.class);
                    break;
                case "java.lang.Object":
                    methodSearch.setReturnType(Object.class);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized return type: " + returnTypeName);
            }
            final MethodOrConstructor method = methodSearch.findMethod();
            // Example: for f(int a, String... s) with args [1, "x", "y"], the lengths 3 and 2
            // differ, so args becomes [1, String[]{"x", "y"}]. Args [1] gives an empty String[].
            // Args already ending in a String[] of matching length are passed unchanged; a
            // trailing null is packed, as the finder matched it against the component type.
            if(method.isVarArgs() &&
               (args.length != method.getParameterCount() || args[args.length - 1] == null ||
                !args[args.length - 1].getClass().equals(
                       method.getParameterTypes()[method.getParameterCount() - 1]))) {
                // Varargs call with the variable arguments passed individually:
                // pack the trailing arguments into the variable-arity array.
                final Object nonVarArgs[] = new Object[method.getParameterCount()];
                final int varArgArrayIndex = method.getParameterCount() - 1;
                System.arraycopy(args, 0, nonVarArgs, 0, varArgArrayIndex);
                
                nonVarArgs[varArgArrayIndex] = Array.newInstance(
                           method.getParameterTypes()[varArgArrayIndex].getComponentType(),
                           args.length - varArgArrayIndex);
                // Array.set unboxes, so primitive varargs (int..., double...) are filled too.
                for(int i = varArgArrayIndex; i < args.length; i++) {
                    Array.set(nonVarArgs[varArgArrayIndex], i - varArgArrayIndex, args[i]);
                }
                args = nonVarArgs;
            }
            // For static calls the class object is passed as receiver. Both static methods and
            // constructors ignore it.
            return method.invoke(obj == null ? classToInvoke : obj, args);
        } finally {
            contextManager.deregisterContext(mosctx, dsoctx);
        }
    }
    
    
    /**
     * Print a Java exception trace to standard error within the context 
     * associated with the given mosctx handle.
     * @param mosctx The address of the mosctx structure in mosint.dso of the associated command Mosel instance
     * @param dsoctx The address within mosjvm.dso of the current context
     * @param tx The throwable to print the stack trace for
     */
    public static void printExceptionTrace(final long mosctx, final long dsoctx, final Throwable tx) {
        // Registering the context makes a redirected System.err deliver the trace to that Mosel
        // context.
        contextManager.registerContext(mosctx, dsoctx);
        try {
            tx.printStackTrace(System.err);
        } finally {
            contextManager.deregisterContext(mosctx, dsoctx);
        }
    } 
    
    /**
     * Returns the stack trace of the given throwable as a string.
     * @param tx The throwable to print the stack trace for
     * @return The output of tx.printStackTrace(), contained in a Java String
     */
    public static String getExceptionTrace(final Throwable tx) {
        final StringWriter sw = new StringWriter();
        // Closing the writer flushes everything into sw before toString is called.
        try (PrintWriter pw = new PrintWriter(sw)) {
            tx.printStackTrace(pw);
        }
        return sw.toString();
    }
    
    /**
     * Returns mosJvmLink if it is set, otherwise the MosJvm registered with
     * the native library.
     */
    private static MosJvm getNonSecurityMosJvm() {
        // When mosJvmLink is set, it takes precedence over the instance registered with
        // mosjvm.dso.
        if(mosJvmLink == null) {
            return MosJvmImpl.get();
        } else {
            return mosJvmLink;
        }
    }
}

/*
 * Runs MosJvmEnv inside the test JVM after one init in @BeforeAll and sends calls through
 * invokeFromMosel with the arguments the host would pass. The call helper makes only static calls,
 * with fixed context handles 1 and 2. Tests pass either a null executor or the shared
 * single-thread one, which the cancellation tests use. Tests that need an answer to chkinterrupt
 * put an anonymous MosJvm in the static mosJvmLink field, and the @AfterEach hook clears it again.
 */
package com.ellelin.xpress.mosjvm;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * MosJvmEnv in this JVM, with the stand-in mosjvm.dso; every test initializes with the same arguments.
 */
class MosJvmEnvTest {
    private static final String CLASS_PATH = System.getProperty("java.class.path");
    private static final String TARGETS = CallTargets.class.getName();
    private static final int STATIC = MosJvmMethodType.STATIC.getCode();
    /**
     * One worker thread for all tests; shutdownNow after the last test also interrupts anything
     * still running on it.
     */
    private static ExecutorService executor;

    @BeforeAll
    static void init() throws Exception {
        // Later init calls must repeat exactly these arguments (folder "target", this class path,
        // restriction code 0) or they throw, as the first test checks.
        MosJvmEnv.init("target", CLASS_PATH, 0);
        executor = Executors.newSingleThreadExecutor();
    }

    @AfterAll
    static void shutdown() {
        executor.shutdownNow();
    }

    @AfterEach
    void unlink() {
        // Clears any link set by linkAnswering, so one test's interrupt answer cannot reach the
        // next test.
        MosJvmEnv.mosJvmLink = null;
    }

    private static Object call(ExecutorService executor, String className, String name, String returnType, Object... args) throws Exception {
        // No receiver; the trailing values reach invokeFromMosel as one Object array.
        return MosJvmEnv.invokeFromMosel(executor, 1, 2, STATIC, className, null, name, returnType, args);
    }

    /** Answers chkinterrupt as the host would */
    private static void linkAnswering(boolean interrupt) {
        MosJvmEnv.mosJvmLink = new MosJvm() {
            public void writeToOutputStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) {}
            public void writeToErrorStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) {}
            public boolean chkinterrupt(long mosctx, long mosjvmctx) {
                return interrupt;
            }
        };
    }

    @Test
    void repeatedInitChangesNothingAndOtherArgumentsThrow() throws Exception {
        final MosJvmSecure registered = MosJvmImpl.get();
        final Object contextManager = MosJvmEnv.contextManager;
        // A repeated init with the same arguments keeps both the registered MosJvmImpl and the
        // context manager. Changing any one of folder, restrictions or class path throws.
        MosJvmEnv.init("target", CLASS_PATH, 0);
        assertTrue(MosJvmEnv.isInitialized());
        assertSame(registered, MosJvmImpl.get());
        assertSame(contextManager, MosJvmEnv.contextManager);
        assertThrows(IllegalStateException.class, () -> MosJvmEnv.init("other", CLASS_PATH, 0));
        assertThrows(IllegalStateException.class, () -> MosJvmEnv.init("target", CLASS_PATH, 1));
        assertThrows(IllegalStateException.class, () -> MosJvmEnv.init("target", "other.jar", 0));
    }

    @Test
    void javaMajorVersion() {
        // For "1.8.0_292" the second part is the major version (8), otherwise the first part is. A
        // suffix such as -ea leaves a non-numeric part and is rejected.
        assertEquals(8, MosJvmEnv.getJavaMajorVersion("1.8.0_292"));
        assertEquals(17, MosJvmEnv.getJavaMajorVersion("17.0.1"));
        assertEquals(21, MosJvmEnv.getJavaMajorVersion("21"));
        assertThrows(IllegalStateException.class, () -> MosJvmEnv.getJavaMajorVersion("21-ea"));
    }

    @Test
    void connectionRedirectsAndDisconnectRestoresTheConsole() throws Exception {
        final MosJvmSecure impl = MosJvmImpl.get();
        // Before connecting, pathcheck refuses the root and chkinterrupt throws
        // IllegalStateException.
        assertFalse(impl.pathcheck(1, 2, "/", false));
        assertThrows(IllegalStateException.class, () -> impl.chkinterrupt(1, 2));
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final Method connect = MosJvmEnv.class.getDeclaredMethod("connectToMosel");
        final Method disconnect = MosJvmEnv.class.getDeclaredMethod("disconnectFromMosel");
        connect.setAccessible(true);
        disconnect.setAccessible(true);
        // connectToMosel swaps in new System.out and System.err streams. The finally block
        // disconnects, so the originals come back even when an assertion fails.
        connect.invoke(null);
        try {
            assertNotSame(out, System.out);
            assertNotSame(err, System.err);
            assertFalse(impl.chkinterrupt(1, 2));
        } finally {
            disconnect.invoke(null);
        }
        assertSame(out, System.out);
        assertSame(err, System.err);
    }

    @Test
    void trailingArgumentsArePackedIntoTheVarargsArray() throws Exception {
        // Trailing values fill sum's int array: 1, 2, 3 gives 6 and no value gives 0.
        // String.format takes "a" and "b" as its Object array, and a single null prints as "null".
        assertEquals(6, call(null, TARGETS, "sum", "int", 1, 2, 3));
        assertEquals(0, call(null, TARGETS, "sum", "int"));
        assertEquals("a-b", call(null, "java.lang.String", "format", "java.lang.String", "%s-%s", "a", "b"));
        assertEquals("null", call(null, "java.lang.String", "format", "java.lang.String", "%s", null));
    }

    @Test
    void exceptionsComeBackAsThrown() {
        // A failure inside the target comes back as InvocationTargetException with the thrown
        // exception as its cause. An unknown class gives the not-found exception; a return type of
        // long for sum gives IllegalArgumentException, as does method type code 4.
        assertEquals("boom", assertThrows(InvocationTargetException.class,
                () -> call(executor, TARGETS, "fail", "void")).getCause().getMessage());
        assertEquals("Java class 'no.Such' not found", assertThrows(MosJvmInvocationTargetNotFoundException.class,
                () -> call(executor, "no.Such", "x", "void")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> call(executor, TARGETS, "sum", "long"));
        assertThrows(IllegalArgumentException.class,
                () -> MosJvmEnv.invokeFromMosel(null, 1, 2, 4, TARGETS, null, "sum", "int", new Object[0]));
    }

    @Test
    void hostInterruptionCancelsTheCall() {
        linkAnswering(true);
        final long start = System.currentTimeMillis();
        // With the host reporting an interrupt, a 60 s sleep is cancelled in under 5 s instead of
        // running to its end.
        assertThrows(CancellationException.class, () -> call(executor, TARGETS, "sleep", "void", 60000));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void interruptOfTheCallingThreadCancelsTheCall() {
        linkAnswering(false);
        // Only the calling thread's interrupt flag is set here and the host reports none, yet the
        // call is still cancelled.
        Thread.currentThread().interrupt();
        assertThrows(CancellationException.class, () -> call(executor, TARGETS, "sleep", "void", 60000));
    }

    @Test
    void callStillRunningTenSecondsAfterCancellationHasItsStackPrinted() {
        linkAnswering(true);
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // busy ignores interrupts and runs for 10.6 s, past ten seconds after cancellation.
            // The stack of the still running method is therefore written to System.err, which is
            // captured here and restored in finally.
            assertThrows(CancellationException.class, () -> call(executor, TARGETS, "busy", "void", 10600));
        } finally {
            System.setErr(err);
        }
        final String text = captured.toString();
        assertTrue(text.startsWith("MosJVM is unable to interrupt the executing Java method, current call stack:"), text);
        assertTrue(text.contains(TARGETS + ".busy"), text);
    }

    @Test
    void exceptionTraceAsString() {
        // The trace follows printStackTrace's layout: a header line, frames that start with a tab
        // and "at ", then the Caused by section.
        final String trace = MosJvmEnv.getExceptionTrace(new IllegalStateException("boom", new RuntimeException("cause")));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom" + System.lineSeparator() + "\tat "), trace);
        assertTrue(trace.contains("Caused by: java.lang.RuntimeException: cause"), trace);
    }
}

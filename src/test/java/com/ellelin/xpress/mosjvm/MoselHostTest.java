/*
 * Runs examples/MoselHost.java in a child java process for each case and checks its exit code,
 * standard output and standard error. start puts the compiled main and test classes on the class
 * path and "target" as the DSO folder, then appends restrictions, call type, class, method, return
 * type and arguments. run waits up to 60 s and returns all three results as strings. Call results
 * appear on standard output and exceptions on standard error. The last test looks for a newer JDK
 * next to the running one.
 */
package com.ellelin.xpress.mosjvm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Each job as the host runs it: the example host program in a child process, with the stand-in mosjvm.dso.
 */
class MoselHostTest {
    /**
     * Launcher of the JDK running the tests, used unless a test needs another.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String NL = System.lineSeparator();
    /** The major version in a JDK's release file */
    private static final Pattern JAVA_VERSION = Pattern.compile("^JAVA_VERSION=\"(\\d+)", Pattern.MULTILINE);

    private static Process start(String java, String... args) throws IOException {
        // The paths are relative, so the tests must run from the folder holding target and
        // examples.
        final List<String> command = new ArrayList<>(Arrays.asList(java, "-cp",
                "target/classes" + File.pathSeparator + "target/test-classes", "examples/MoselHost.java", "target"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).start();
    }

    /** Runs the example to its end: exit code, standard output and standard error */
    private static String[] run(String java, String... args) throws Exception {
        final Process process = start(java, args);
        // Fails the test instead of hanging if the child runs past 60 s.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String[] {String.valueOf(process.exitValue()),
                new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8),
                new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    void staticCallPrintsThroughTheHostConsole() throws Exception {
        // Exit code 0, Math.max(3, 7) printed as 7, and nothing on standard error.
        assertArrayEquals(new String[] {"0", "7" + NL, ""}, run(JAVA, "0", "STATIC", "java.lang.Math", "max", "int", "3", "7"));
    }

    @Test
    void instanceAndConstructorCalls() throws Exception {
        // For INSTANCE, "hello" is the receiver of length. For CONSTRUCTOR, new
        // StringBuilder("abc") is printed through its toString.
        assertEquals("5" + NL, run(JAVA, "0", "INSTANCE", "-", "length", "int", "hello")[1]);
        assertEquals("abc" + NL, run(JAVA, "0", "CONSTRUCTOR", "java.lang.StringBuilder", "-", "java.lang.Object", "abc")[1]);
    }

    @Test
    void unknownClassAndMethodAreReportedThroughTheHost() throws Exception {
        assertTrue(run(JAVA, "0", "STATIC", "no.Such", "x", "int")[2].startsWith(
                "com.ellelin.xpress.mosjvm.MosJvmInvocationTargetNotFoundException: Java class 'no.Such' not found" + NL));
        // The argument "1.5" becomes a Double, shown as double in the not-found message.
        assertTrue(run(JAVA, "0", "STATIC", "java.lang.Math", "nope", "int", "1.5")[2].startsWith(
                "com.ellelin.xpress.mosjvm.MosJvmInvocationTargetNotFoundException: Static method 'nope' with parameter types (double)"
                + " and return type int not found in Java class 'java.lang.Math'" + NL));
    }

    @Test
    void restrictedReadIsRefusedOutsideTheWorkingDirectory(@TempDir Path dir) throws Exception {
        // Real path of a one-byte file in a temporary folder, outside the working directory.
        final Path outside = Files.write(dir.resolve("data.txt"), new byte[1]).toRealPath();
        // Code 8, a single set bit. Under it the temporary file is refused, while pom.xml in the
        // working directory opens.
        final String wdOnly = String.valueOf(1 << 3);
        assertTrue(run(JAVA, wdOnly, "CONSTRUCTOR", "java.io.FileInputStream", "-", "java.lang.Object", outside.toString())[2].contains(
                "Caused by: com.ellelin.xpress.mosjvm.security.MoselFileAccessDeniedException: Access to path '" + outside + "' denied"));
        // The relative path opens, and the stream's default toString is printed.
        assertTrue(run(JAVA, wdOnly, "CONSTRUCTOR", "java.io.FileInputStream", "-", "java.lang.Object", "pom.xml")[1]
                .startsWith("java.io.FileInputStream@"));
    }

    @Test
    void exitIsRefused() throws Exception {
        // System.exit(3) is refused, so the child still ends with code 0 and the refusal appears
        // as a cause on standard error.
        final String[] result = run(JAVA, "1", "STATIC", "java.lang.System", "exit", "void", "3");
        assertEquals("0", result[0]);
        assertTrue(result[2].contains("Caused by: java.lang.SecurityException: System.exit not permitted in code called from Mosel"), result[2]);
    }

    @Test
    void sigintCancelsTheRunningCall() throws Exception {
        // sleep prints "sleeping" before it sleeps, so once that line is read the call is known to
        // be running before the signal goes out.
        final Process process = start(JAVA, "0", "STATIC", CallTargets.class.getName(), "sleep", "void", "60000");
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("sleeping", out.readLine());
        // Sends SIGINT through the system kill command. The child must then end within 30 s, with
        // CancellationException first on standard error.
        assertEquals(0, new ProcessBuilder("kill", "-INT", String.valueOf(process.pid())).start().waitFor());
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)
                .startsWith("java.util.concurrent.CancellationException" + NL));
    }

    /** The java launcher of a JDK of version 18 or later in the folder that holds the running JDK, or null */
    private static File java18OrLater() throws IOException {
        // Sibling folders of the running JDK's home, sorted by name so the first match is always
        // the same.
        final File[] jdks = new File(System.getProperty("java.home")).getParentFile().listFiles();
        Arrays.sort(jdks);
        for (File jdk : jdks) {
            final File release = new File(jdk, "release");
            final File java = new File(jdk, "bin/java");
            if (release.isFile() && java.canExecute()) {
                // Takes the leading number of JAVA_VERSION in the release file: "17.0.1" gives 17,
                // and "1.8.0_292" gives 1, which is below 18.
                final Matcher version = JAVA_VERSION.matcher(Files.readString(release.toPath()));
                if (version.find() && Integer.parseInt(version.group(1)) >= 18) {
                    return java;
                }
            }
        }
        return null;
    }

    @Test
    void restrictionsAreRefusedOnJava18OrLater() throws Exception {
        final File java = java18OrLater();
        // Skipped, not failed, when no such JDK is found.
        assumeTrue(java != null, "no JDK 18 or later beside the running one");
        // With restriction code 2 under Java 18 or later, the child must exit non-zero and report
        // that restrictions are unsupported.
        final String[] result = run(java.getPath(), "2", "STATIC", "java.lang.Math", "max", "int", "3", "7");
        assertNotEquals("0", result[0]);
        assertTrue(result[2].contains("MosJvmUnsupportedRestrictionsException: Mosel restrictions are not supported with Java 18 or later."));
    }
}

/*
 * Drives InjectableMoselRestrictionsManager.checkPermission directly with hand-built permissions.
 * configure sets the restriction list, a new context manager and a MosJvmSecure whose pathcheck
 * records every path in asked and answers with the given predicate. It leaves asked and the
 * manager's other settings as they were. allowed expects normal return; denied expects a
 * SecurityException and returns it for further checks. Each test covers one rule: file access,
 * extra readable paths, path forms, <<ANY FILES>>, execution and libraries, exit and environment,
 * databases, network and unknown permissions, the next manager, and reflection factory access.
 */
package com.ellelin.xpress.mosjvm.security;

import com.ellelin.xpress.mosjvm.MosJvmSecure;
import com.ellelin.xpress.mosjvm.context.MoselContextManagerImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FilePermission;
import java.lang.management.ManagementPermission;
import java.net.SocketPermission;
import java.nio.file.Path;
import java.security.Permission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class InjectableMoselRestrictionsManagerTest {

    /** Paths the native pathcheck was asked about, as "r:path" or "w:path" */
    private final List<String> asked = new ArrayList<>();
    private final InjectableMoselRestrictionsManager manager = new InjectableMoselRestrictionsManager();

    private void configure(Predicate<String> pathcheck, MoselRestriction... restrictions) {
        manager.setSecurityRestrictions(Arrays.asList(restrictions));
        manager.setMoselContextManager(new MoselContextManagerImpl());
        manager.setMosJvm(new MosJvmSecure() {
            public boolean pathcheck(long context, long handle, String path, boolean write) {
                asked.add((write ? "w:" : "r:") + path);
                return pathcheck.test(path);
            }
            public void writeToOutputStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) {}
            public void writeToErrorStream(long mosctx, long mosjvmctx, byte[] bytes, int off, int len) {}
            public boolean chkinterrupt(long mosctx, long mosjvmctx) { return false; }
        });
    }

    private void allowed(Permission perm) {
        manager.checkPermission(perm);
    }

    private SecurityException denied(Permission perm) {
        return assertThrows(SecurityException.class, () -> manager.checkPermission(perm));
    }

    @Test
    void fileReadAndWriteAskThePathcheckUnderEachRestriction() {
        // NoRead, WDOnly and NoTmp each ask pathcheck about a read: /ok/f passes, and /no/f is
        // refused with MoselFileAccessDeniedException.
        for (MoselRestriction r : EnumSet.of(MoselRestriction.NoRead, MoselRestriction.WDOnly, MoselRestriction.NoTmp)) {
            configure(p -> p.startsWith("/ok"), r);
            allowed(new FilePermission("/ok/f", "read"));
            assertInstanceOf(MoselFileAccessDeniedException.class, denied(new FilePermission("/no/f", "read")));
        }
        // NoWrite, WDOnly and NoTmp do the same for write and delete.
        for (MoselRestriction r : EnumSet.of(MoselRestriction.NoWrite, MoselRestriction.WDOnly, MoselRestriction.NoTmp)) {
            configure(p -> p.startsWith("/ok"), r);
            allowed(new FilePermission("/ok/f", "write,delete"));
            assertInstanceOf(MoselFileAccessDeniedException.class, denied(new FilePermission("/no/f", "delete")));
        }
        // Even with the working directory accepted, a read of everything below the root (/-) is
        // refused under WDOnly.
        configure(p -> p.equals(new File("").getAbsolutePath()), MoselRestriction.WDOnly);
        denied(new FilePermission("/-", "read"));
        asked.clear();
        // With no read restriction, or none at all, reads and writes pass without any pathcheck
        // call, so asked stays empty.
        configure(p -> false, MoselRestriction.NoWrite);
        allowed(new FilePermission("/no/f", "read"));
        configure(p -> false);
        allowed(new FilePermission("/no/f", "read,write"));
        assertEquals(Collections.emptyList(), asked);
    }

    @Test
    void additionalReadablePathsAllowReadsOnly() {
        // Readable paths pass reads of the path itself and anything below it. /database only
        // shares the prefix and is refused, and so are writes.
        configure(p -> false, MoselRestriction.NoRead, MoselRestriction.NoWrite);
        manager.setAdditionalReadablePaths(Collections.singleton("/data"));
        allowed(new FilePermission("/data", "read"));
        allowed(new FilePermission("/data/x", "read"));
        denied(new FilePermission("/database", "read"));
        denied(new FilePermission("/data/x", "write"));
    }

    @Test
    void otherFormsOfThePathAreTried(@TempDir Path dir) throws Exception {
        final String canonical = dir.toFile().getCanonicalPath();
        assertTrue(new File(canonical, "sub").mkdir());
        // Only the form with a real space is accepted. a%20b passes after URL decoding, and
        // sub/../a b passes after normalising.
        configure(p -> p.equals(canonical + "/a b"), MoselRestriction.NoRead);
        allowed(new FilePermission(canonical + "/a%20b", "read"));
        allowed(new FilePermission(canonical + "/sub/../a b", "read"));
        asked.clear();
        final MoselFileAccessDeniedException ex = (MoselFileAccessDeniedException) denied(new FilePermission(canonical + "/sub/../c+d", "read"));
        // Attempts go in this order: as requested, with + turned into a space, normalised, then
        // normalised with + turned into a space.
        assertEquals(Arrays.asList("r:" + canonical + "/sub/../c+d", "r:" + canonical + "/sub/../c d",
                "r:" + canonical + "/c+d", "r:" + canonical + "/c d"), asked);
        // The message lists the other forms tried, not in attempt order, and getPathRequested
        // keeps the path as requested.
        assertEquals("Access to path '" + canonical + "/sub/../c+d' denied by Mosel restrictions (also tried '"
                + canonical + "/c d', '" + canonical + "/c+d', '" + canonical + "/sub/../c d')", ex.getMessage());
        assertEquals(canonical + "/sub/../c+d", ex.getPathRequested());
    }

    @Test
    void anyFilesIsJudgedOnTheRestrictionsAlone() {
        // <<ANY FILES>> never reaches pathcheck. Under NoWrite, read and readlink pass, write
        // fails and execute passes; under WDOnly even a read fails.
        configure(p -> true, MoselRestriction.NoWrite);
        allowed(new FilePermission("<<ANY FILES>>", "read,readlink"));
        denied(new FilePermission("<<ANY FILES>>", "write"));
        allowed(new FilePermission("<<ANY FILES>>", "execute"));
        configure(p -> true, MoselRestriction.WDOnly);
        denied(new FilePermission("<<ANY FILES>>", "read"));
        assertEquals(Collections.emptyList(), asked);
    }

    @Test
    void noExecRefusesProcessesAndUnlistedLibraries() {
        configure(p -> true);
        // With no restriction, execution and loading any native library pass.
        allowed(new FilePermission("/bin/sh", "execute"));
        allowed(new RuntimePermission("loadLibrary.x"));
        configure(p -> true, MoselRestriction.NoExec);
        // Under NoExec an execute fails with a plain SecurityException rather than the file one.
        // Only libraries named in the allowed set load.
        assertFalse(denied(new FilePermission("/bin/sh", "execute")) instanceof MoselFileAccessDeniedException);
        denied(new FilePermission("<<ANY FILES>>", "execute"));
        manager.setAllowedNativeLibraries(Collections.singleton("net"));
        allowed(new RuntimePermission("loadLibrary.net"));
        denied(new RuntimePermission("loadLibrary.x"));
    }

    @Test
    void exitIsAlwaysRefusedAndEnvironmentOnlyUnderFac() {
        configure(p -> true);
        // exitVM is refused even with no restrictions. getenv passes without restrictions; under
        // FAC it is refused, except for DISPLAY.
        assertEquals("System.exit not permitted in code called from Mosel", denied(new RuntimePermission("exitVM.0")).getMessage());
        allowed(new RuntimePermission("getenv.HOME"));
        configure(p -> true, MoselRestriction.FAC);
        denied(new RuntimePermission("getenv.HOME"));
        allowed(new RuntimePermission("getenv.DISPLAY"));
    }

    @Test
    void databaseAccessRefusedUnderNoDbOrFac() {
        final Permission perm = new SQLPermission("setLog");
        // NoRead leaves SQL permissions alone, while NoDB and FAC each refuse them.
        configure(p -> true, MoselRestriction.NoRead);
        allowed(perm);
        configure(p -> true, MoselRestriction.NoDB);
        denied(perm);
        configure(p -> true, MoselRestriction.FAC);
        denied(perm);
    }

    @Test
    void networkAndUnknownPermissionsRefusedOnlyInRestrictedMode() {
        // Socket, management, unrecognised runtime names and setSecurityManager pass with no
        // restrictions. Each fails once any restriction is set, NoTmp here.
        final List<Permission> perms = Arrays.asList(new SocketPermission("localhost:80", "connect"),
                new ManagementPermission("control"), new RuntimePermission("unknownName"), new RuntimePermission("setSecurityManager"));
        configure(p -> true);
        perms.forEach(this::allowed);
        configure(p -> true, MoselRestriction.NoTmp);
        perms.forEach(this::denied);
    }

    @Test
    void nextSecurityManagerIsConsultedFirst() {
        configure(p -> true);
        // The next manager's refusal comes through unchanged, even for a permission this manager
        // allows with no restrictions.
        manager.setNextSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                throw new SecurityException("next: " + perm.getName());
            }
        });
        assertEquals("next: control", denied(new ManagementPermission("control")).getMessage());
    }

    @Test
    void reflectionFactoryAccessOnlyFromSerialization() {
        final Executable check = () -> manager.checkPermission(new RuntimePermission("reflectionFactoryAccess"));
        configure(p -> true, MoselRestriction.NoRead);
        // Call stacks list class names from the top. When ReflectionFactory is followed by
        // AccessController frames and then ObjectStreamClass, the check passes. With Caller right
        // after ReflectionFactory, the same permission is refused.
        manager.setCallStackProvider(() -> new String[] {AbstractMoselRestrictionsManager.class.getName(),
                "jdk.internal.reflect.ReflectionFactory$GetReflectionFactoryAction", "jdk.internal.reflect.ReflectionFactory",
                "java.security.AccessController", "java.security.AccessController", "java.io.ObjectStreamClass", "Caller"});
        assertDoesNotThrow(check);
        manager.setCallStackProvider(() -> new String[] {AbstractMoselRestrictionsManager.class.getName(),
                "sun.reflect.ReflectionFactory", "Caller", "java.security.AccessController", "java.io.ObjectStreamClass"});
        assertThrows(SecurityException.class, check);
    }

    @Test
    void restrictionCodesAndActionStrings() {
        assertEquals(EnumSet.of(MoselRestriction.NoWrite, MoselRestriction.WDOnly), MoselRestriction.parseCode(9 | 1 << 7));
        // Code 0 gives an empty set.
        assertEquals(Collections.emptySet(), MoselRestriction.parseCode(0));
        // Actions are split on commas and matched case-sensitively, so "Write" is rejected. An
        // empty string gives an empty list.
        assertEquals(Arrays.asList(FilePermissionActionType.READ, FilePermissionActionType.WRITE),
                FilePermissionActionType.fromActionsString("read,write"));
        assertEquals(Collections.emptyList(), FilePermissionActionType.fromActionsString(""));
        assertThrows(IllegalArgumentException.class, () -> FilePermissionActionType.fromActionsString("read,Write"));
        // The message leaves out the requested path and any repeated form.
        assertEquals("Access to path 'a' denied by Mosel restrictions (also tried 'b')",
                new MoselFileAccessDeniedException("a", Arrays.asList("b", "a", "b")).getMessage());
    }
}

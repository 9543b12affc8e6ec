/*
 * Checks that MoselContextManagerImpl keeps a per-thread stack of host and DSO context pairs. An
 * empty stack answers 0 and the latest pair is on top. Another thread sees none of them, and only
 * the exact top pair may be deregistered.
 */
package com.ellelin.xpress.mosjvm.context;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MoselContextManagerImplTest {

    @Test
    void contextsStackPerThread() throws Exception {
        final MoselContextManager manager = new MoselContextManagerImpl();
        assertEquals(0, manager.getLocalContext());
        assertEquals(0, manager.getLocalDsoContext());
        manager.registerContext(1, 10);
        manager.registerContext(2, 20);
        assertEquals(2, manager.getLocalContext());
        assertEquals(20, manager.getLocalDsoContext());
        final long[] seen = new long[1];
        // The other thread sees 0, so seen ends up as 0 + 1.
        final Thread other = new Thread(() -> seen[0] = manager.getLocalContext() + 1);
        other.start();
        other.join();
        assertEquals(1, seen[0]);
        // (1, 10) lies below the top and (2, 10) mixes two pairs, so both are refused.
        assertThrows(IllegalStateException.class, () -> manager.deregisterContext(1, 10));
        assertThrows(IllegalStateException.class, () -> manager.deregisterContext(2, 10));
        manager.deregisterContext(2, 20);
        assertEquals(1, manager.getLocalContext());
        assertEquals(10, manager.getLocalDsoContext());
        manager.deregisterContext(1, 10);
        assertEquals(0, manager.getLocalContext());
        assertThrows(IllegalStateException.class, () -> manager.deregisterContext(1, 10));
    }
}

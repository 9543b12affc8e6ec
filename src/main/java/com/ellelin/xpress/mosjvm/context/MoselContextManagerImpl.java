/*
 * Keeps, for each thread, a stack of paired Mosel and MosJVM context pointers so that code deep
 * inside a call can find the innermost pair. registerContext pushes a pair onto the calling
 * thread's own deque. The two getters read the head of that deque, or return 0 when it is empty.
 * deregisterContext pops the head only when both pointers match it. Calls must nest on one thread:
 * each register is undone by a deregister of the same pair, in reverse order.
 */
package com.ellelin.xpress.mosjvm.context;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Implementation of context management that associates a non-wrapping LIFO stack of the current Mosel context pointer
 * for each thread.
 */
public class MoselContextManagerImpl implements MoselContextManager {

    /**
     * Both pointers live in one entry, so the two getters always report from the same
     * registration.
     */
    private static class MoselContext {
        final long ctx;
        final long dsoctx;

        MoselContext(long ctx, long dsoctx) {
            this.ctx = ctx;
            this.dsoctx = dsoctx;
        }

        @Override
        public String toString() {
            // Renders an entry as "{ctx,dsoctx}", so the deregister error messages list the whole
            // stack, for example "[{5,7}, {3,4}]".
            return "{"+ctx+","+dsoctx+"}";
        }
    }

    /**
     * Thread-local non-wrapping LIFO stack of current Mosel context pointers.  We need a stack to support the
     * highly-recursive Mosel & Java call structures that can occur.
     */
    private final ThreadLocal<Deque<MoselContext>> moselContextsThreadLocal =
        ThreadLocal.<Deque<MoselContext>>withInitial(LinkedList::new);

    @Override
    public long getLocalContext() {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();
        if (contexts.isEmpty()) {
            // An empty stack returns 0, so a caller cannot tell it apart from a registered pointer
            // of 0.
            return 0;
        }
        return contexts.getFirst().ctx;
    }

    @Override
    public long getLocalDsoContext() {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();
        if (contexts.isEmpty()) {
            return 0;
        }
        return contexts.getFirst().dsoctx;
    }

    @Override
    public void registerContext(long ctx, long dsoctx) {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();
        contexts.addFirst(new MoselContext(ctx, dsoctx));
    }

    @Override
    public void deregisterContext(long ctx, long dsoctx) {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();
        if (contexts.isEmpty()) {
            throw new IllegalStateException("Cannot deregister Mosel context because no context registered for current thread");
        }
        // Every check runs before removeFirst, so a mismatched or out-of-order deregister throws
        // and leaves the stack unchanged.
        if (contexts.getFirst().ctx != ctx) {
            throw new IllegalStateException("Cannot deregister Mosel context "+ctx+" because it is not at head of contexts: "+contexts);
        }
        if (contexts.getFirst().dsoctx != dsoctx) {
            throw new IllegalStateException("Cannot deregister MosJVM context "+dsoctx+" because it is not at head of contexts: "+contexts);
        }
        contexts.removeFirst();
    }
}

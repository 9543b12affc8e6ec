package com.ellelin.xpress.mosjvm.context;

/**
 * Interface for manager of Mosel context pointers.  Used to enable accessing Mosel context pointers
 * from deep within JVM calls so that restrictions on file & network access can be enforced appropriately.
 */
public interface MoselContextManager {

    /**
     * Get the Mosel context pointer for the head of the context stack.
     *
     * @return 0 if context stack empty, otherwise head-of-stack context pointer
     */
    long getLocalContext();

    /**
     * Get the MosJVM context pointer for the head of the context stack.
     *
     * @return 0 if context stack empty, otherwise head-of-stack context pointer
     */
    long getLocalDsoContext();

    /**
     * Register a context pointer at the head of the context stack.
     *
     * @param context Mosel context pointer for the calling thread
     * @param dsoContext MosJVM context pointer for the calling thread
     */
    void registerContext(long context, long dsoContext);

    /**
     * Deregister a context pointer from the head of the context stack.
     *
     * @param context Mosel context pointer to be deregistered; must equal context at head of stack for the calling thread
     * @param dsoContext MosJVM context pointer to be deregistered; must equal MosJVM context at head of stack for the calling thread
     */
    void deregisterContext(long context, long dsoContext);

}

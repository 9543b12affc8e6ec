/*
 * Chained builder for one lookup: each setter returns the same search, and findMethod resolves the
 * settings to one target or throws.
 */
package com.ellelin.xpress.mosjvm;

public interface MosJvmMethodSearch
{
    MosJvmMethodSearch setClass(Class<?> cls);
    MosJvmMethodSearch setMethodType(MosJvmMethodType methodType);
    MosJvmMethodSearch setName(String name);
    MosJvmMethodSearch setReturnType(Class<?> returnType);
    MosJvmMethodSearch setArgTypes(Class<?> ... argTypes);
    MosJvmMethodSearch setArgs(Object ... args);
    MethodOrConstructor findMethod() throws MosJvmInvocationTargetNotFoundException;
}

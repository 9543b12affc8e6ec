/*
 * Adapts a reflective Method or Constructor to one interface, so callers can query a signature and
 * invoke either kind the same way. The two static wrap factories return anonymous implementations
 * that delegate each query to the wrapped object. A constructor reports the name "<init>" and its
 * declaring class as return type, and its invoke ignores the target object. Equality and hash code
 * follow the wrapped object, so two wrappers of the same Method are equal.
 */
package com.ellelin.xpress.mosjvm;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents a {@link Method Method} or a {@link Constructor Constructor}.
 */
public interface MethodOrConstructor {
    boolean isConstructor();
    String getName();
    Class<?>[] getParameterTypes();
    int getParameterCount();
    Class<?> getReturnType();
    boolean isVarArgs();
    int getModifiers();
    /**
     * For a method, obj is the receiver; for a constructor, obj is ignored and args become the
     * constructor arguments.
     */
    Object invoke(final Object obj, Object... args)
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, InstantiationException,
            ExceptionInInitializerError;
    /**
     * Returns the underlying Method or Constructor; equals compares wrappers through this value.
     */
    Object getWrappedObject();
    
    /**
     * Creates a MethodOrConstructor that wraps a method.
     */
    static MethodOrConstructor wrap(final Method mth) {
        return new MethodOrConstructor() {
            @Override
            public boolean isConstructor() {
                return false;
            }

            @Override
            public String getName() {
                return mth.getName();
            }
            
            @Override
            public int getParameterCount() {
                return mth.getParameterCount();
            }
            
            @Override
            public Class<?>[] getParameterTypes() {
                return mth.getParameterTypes();
            }

            @Override
            public Class<?> getReturnType() {
                return mth.getReturnType();
            }

            @Override
            public boolean isVarArgs() {
                return mth.isVarArgs();
            }
            
            @Override
            public int getModifiers() {
                return mth.getModifiers();
            }
            
            @Override
            public Object invoke(final Object obj, Object... args)
                    throws IllegalAccessException, IllegalArgumentException,
                    InvocationTargetException, InstantiationException,
                    ExceptionInInitializerError {
                // For a static method, Method.invoke ignores obj, so a caller may pass any value
                // such as the class itself.
                return mth.invoke(obj, args);
            }

            @Override
            public Object getWrappedObject() {
                return mth;
            }
            
            @Override
            public int hashCode() {
                // Delegates to the wrapped Method, matching equals so that wrappers work as keys
                // in hash-based collections.
                return mth.hashCode();
            }
            
            @Override
            public boolean equals(final Object o) {
                if(o instanceof MethodOrConstructor) {
                    // A method wrapper never equals a constructor wrapper, because Method.equals
                    // returns false for a Constructor.
                    return mth.equals(((MethodOrConstructor) o).getWrappedObject());
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Creates a MethodOrConstructor that wraps a constructor.
     */
    static MethodOrConstructor wrap(final Constructor cons) {
        return new MethodOrConstructor() {
            @Override
            public boolean isConstructor() {
                return true;
            }

            @Override
            public String getName() {
                // "<init>" is the JVM's internal name for constructors, so constructors share one
                // name regardless of their class.
                return "<init>";
            }
            
            @Override
            public int getParameterCount() {
                return cons.getParameterCount();
            }
            
            @Override
            public Class<?>[] getParameterTypes() {
                return cons.getParameterTypes();
            }

            /**
             * Constructors don't have a return type; return the type of
             * object that is constructed (i.e. equivalent to the declaring class).
             */
            @Override
            public Class<?> getReturnType() {
                return cons.getDeclaringClass();
            }

            @Override
            public boolean isVarArgs() {
                return cons.isVarArgs();
            }
            
            @Override
            public int getModifiers() {
                return cons.getModifiers();
            }
            
            @Override
            public Object invoke(final Object obj, Object... args)
                    throws IllegalAccessException, IllegalArgumentException,
                    InvocationTargetException, InstantiationException,
                    ExceptionInInitializerError {
                // Any variable-arity arguments must already be packed into an array in args,
                // because newInstance receives args as the exact parameter list.
                return cons.newInstance(args);
            }

            @Override
            public Object getWrappedObject() {
                return cons;
            }
            
            @Override
            public int hashCode() {
                return cons.hashCode();
            }
            
            @Override
            public boolean equals(final Object o) {
                if(o instanceof MethodOrConstructor) {
                    return cons.equals(((MethodOrConstructor) o).getWrappedObject());
                } else {
                    return false;
                }
            }
        };
    }
}

/*
 * Checks how MosJvmMethodFinderImpl picks a method or constructor from a class, a method type, a
 * name, a return type and run-time argument values. Target has overloads that tell apart exact,
 * boxed, unboxed and widened matches, null arguments and varargs. Hidden shows lookup through a
 * public supertype. Each search chains setters on a new search from the finder, and findMethod
 * returns a MethodOrConstructor whose parameter types are compared, or throws
 * MosJvmInvocationTargetNotFoundException.
 */
package com.ellelin.xpress.mosjvm;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import static org.junit.jupiter.api.Assertions.*;

class MosJvmMethodFinderImplTest {

    public static class Target {
        public Target(String s) {}
        public Target(Integer i) {}
        public static int exact(int a) { return a; }
        public static int exact(Object a) { return 0; }
        public static int boxed(Integer a) { return a; }
        public static int unboxed(double a) { return 0; }
        public static int wide(long a) { return 0; }
        public static int ref(String s) { return 0; }
        public static int prim(int a) { return a; }
        public static int var(String s, Object... xs) { return 0; }
        public static int var(String s, String... xs) { return 0; }
        public static int var(String s, int a, Object... xs) { return 0; }
        public static int both() { return 0; }
        public int inst() { return 0; }
        public static void v() {}
        public static Integer boxedResult() { return 0; }
    }

    /** Not public: only what its public supertype declares can be found */
    private static class Hidden implements IntSupplier {
        /**
         * Found through IntSupplier, its public interface.
         */
        public int getAsInt() { return 1; }
        /**
         * Declared only here, so an INSTANCE search for it fails.
         */
        public int extra() { return 2; }
    }

    private final MosJvmMethodFinder finder = new MosJvmMethodFinderImpl();

    /**
     * Arguments are values, not types: the finder goes by each value's class, and a null matches
     * any reference parameter but no primitive one.
     */
    private MosJvmMethodSearch search(Class<?> cls, MosJvmMethodType type, String name, Class<?> ret, Object... args) {
        return finder.newMethodSearch().setClass(cls).setMethodType(type).setName(name).setReturnType(ret).setArgs(args);
    }

    private List<Class<?>> params(MosJvmMethodType type, String name, Class<?> ret, Object... args) throws Exception {
        return Arrays.asList(search(Target.class, type, name, ret, args).findMethod().getParameterTypes());
    }

    @Test
    void exactLookupBoxingAndNulls() throws Exception {
        // An Integer prefers exact(int) over exact(Object), while a String falls to Object.
        // Integer fits an Integer parameter and Double unboxes to double, but Integer is not
        // widened to long.
        assertEquals(Arrays.asList(int.class), params(MosJvmMethodType.STATIC, "exact", int.class, 1));
        assertEquals(Arrays.asList(Object.class), params(MosJvmMethodType.STATIC, "exact", int.class, "s"));
        assertEquals(Arrays.asList(Integer.class), params(MosJvmMethodType.STATIC, "boxed", int.class, 1));
        assertEquals(Arrays.asList(double.class), params(MosJvmMethodType.STATIC, "unboxed", int.class, Double.valueOf(1)));
        assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.STATIC, "wide", int.class, 1));
        assertEquals(Arrays.asList(String.class), params(MosJvmMethodType.STATIC, "ref", int.class, (Object) null));
        assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.STATIC, "prim", int.class, (Object) null));
        assertEquals(Arrays.asList(String.class), params(MosJvmMethodType.CONSTRUCTOR, null, null, "s"));
    }

    @Test
    void varargsTakeNoneOneOrSeveralAndRankByExactMatches() throws Exception {
        final List<Class<?>> strings = Arrays.asList(String.class, String[].class);
        // One String picks the String... overload with an empty array. More String values keep it,
        // because every trailing value matches exactly.
        assertEquals(strings, params(MosJvmMethodType.STATIC, "var", int.class, "f"));
        assertEquals(strings, params(MosJvmMethodType.STATIC, "var", int.class, "f", "a"));
        assertEquals(strings, params(MosJvmMethodType.STATIC, "var", int.class, "f", "a", "b"));
        // The Boolean rules out String..., leaving Object....
        assertEquals(Arrays.asList(String.class, Object[].class), params(MosJvmMethodType.STATIC, "var", int.class, "f", true, "b"));
        // The Integer matches the int parameter exactly, so the three-parameter overload outranks
        // Object... with two trailing values.
        assertEquals(Arrays.asList(String.class, int.class, Object[].class), params(MosJvmMethodType.STATIC, "var", int.class, "f", 1, "b"));
    }

    @Test
    void nonPublicClassIsSearchedThroughPublicSupertypes() throws Exception {
        // The wrapped java.lang.reflect.Method is declared by IntSupplier, not by Hidden.
        assertEquals(IntSupplier.class, ((java.lang.reflect.Method) search(Hidden.class, MosJvmMethodType.INSTANCE, "getAsInt", int.class)
                .findMethod().getWrappedObject()).getDeclaringClass());
        assertThrows(MosJvmInvocationTargetNotFoundException.class,
                () -> search(Hidden.class, MosJvmMethodType.INSTANCE, "extra", int.class).findMethod());
    }

    @Test
    void methodTypeAndReturnTypeFilter() throws Exception {
        // both is static and inst is an instance method, so each search misses the other kind.
        assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.INSTANCE, "both", int.class));
        assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.STATIC, "inst", int.class));
        // Object as return type accepts inst's int, and void finds v. Object does not find the
        // void v, and void does not find the int both. Asking for int accepts boxedResult's
        // Integer.
        assertEquals(0, params(MosJvmMethodType.INSTANCE, "inst", Object.class).size());
        assertEquals(0, params(MosJvmMethodType.STATIC, "v", void.class).size());
        assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.STATIC, "v", Object.class));
        assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.STATIC, "both", void.class));
        assertEquals(0, params(MosJvmMethodType.STATIC, "boxedResult", int.class).size());
    }

    @Test
    void notFoundMessageNamesTheTypes() {
        final Exception ex = assertThrows(MosJvmInvocationTargetNotFoundException.class,
                () -> search(Target.class, MosJvmMethodType.STATIC, "none", String.class, 1, null, new int[0][]).findMethod());
        assertEquals("Static method 'none' with parameter types (int,?,int[][]) and return type java.lang.String not found in Java class '"
                + Target.class.getName() + "'", ex.getMessage());
        assertEquals("Constructor with parameter types (boolean) not found in Java class '" + Target.class.getName() + "'",
                assertThrows(MosJvmInvocationTargetNotFoundException.class, () -> params(MosJvmMethodType.CONSTRUCTOR, null, null, true)).getMessage());
    }

    @Test
    void equalSearchIsServedFromCacheAndFrozen() throws Exception {
        final MosJvmMethodSearch first = search(Target.class, MosJvmMethodType.STATIC, "exact", int.class, 1);
        final MethodOrConstructor found = first.findMethod();
        // A second search equal in class, type, name, return type and argument class, differing
        // only in the value (2 instead of 1), returns the very same object. The first search
        // refuses setters after findMethod has run.
        assertSame(found, search(Target.class, MosJvmMethodType.STATIC, "exact", int.class, 2).findMethod());
        assertThrows(IllegalStateException.class, () -> first.setName("other"));
        assertThrows(IllegalStateException.class, () -> first.setArgs(1));
    }
}

/*
 * Resolves a class, member kind, name, argument types and wanted return type to one public method
 * or constructor. Callers get a search from newMethodSearch, fill it through chained setters and
 * call findMethod, which freezes the search and uses it as a key into a shared cache of found
 * targets. On a miss it first tries an exact reflective lookup, then scores every public member of
 * that name whose parameters accept the arguments, with boxing but no widening, and throws a
 * descriptive exception if nothing fits.
 */
package com.ellelin.xpress.mosjvm;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Stream;

public class MosJvmMethodFinderImpl implements MosJvmMethodFinder
{
    /**
     * Shared by all searches from this finder and keyed by search settings. LinkedHashMap here
     * keeps insertion order, so inserting a 101st entry drops the earliest inserted one. Only
     * found targets are stored, since a failed search throws before the put.
     */
    private Map<MosJvmMethodSearchImpl, MethodOrConstructor> cachedMethods =
        Collections.synchronizedMap(new LinkedHashMap<MosJvmMethodSearchImpl, MethodOrConstructor>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                return this.size() > 100;
            }
        });

    @Override
    public MosJvmMethodSearch newMethodSearch()
    {
        return new MosJvmMethodSearchImpl();
    }

    /**
     * Setters work until findMethod runs and then throw IllegalStateException, so a search already
     * used as a cache key cannot change its hash.
     */
    class MosJvmMethodSearchImpl implements MosJvmMethodSearch
    {
        private Class<?> classToInvoke;
        private MosJvmMethodType methodType = MosJvmMethodType.STATIC;
        private Class<?>[] argTypes;
        private Class<?> returnType;
        private String methodName;
        private boolean isModifiable = true;

        /**
         * Compares every setting except the modifiable flag, with argument types compared element
         * by element, so equal searches share one cache entry.
         */
        @Override
        public boolean equals(Object o)
        {
            if((o == null) || !(o instanceof MosJvmMethodSearchImpl))
                return false;
            MosJvmMethodSearchImpl other = (MosJvmMethodSearchImpl) o;
            return Objects.equals(classToInvoke, other.classToInvoke) &&
                    Objects.equals(methodName, other.methodName) &&
                    methodType == other.methodType &&
                    Arrays.equals(argTypes, other.argTypes) &&
                    Objects.equals(returnType, other.returnType);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same fields equals compares, the array by content.
            return Objects.hash(classToInvoke, methodType, returnType, methodName) ^ Arrays.hashCode(argTypes);
        }

        @Override
        public MosJvmMethodSearch setClass(Class<?> cls) {
            if(!isModifiable)
                throw new IllegalStateException("Cannot modify after calling findMethod");
            this.classToInvoke = cls;
            return this;
        }

        @Override
        public MosJvmMethodSearch setMethodType(MosJvmMethodType methodType) {
            if(!isModifiable)
                throw new IllegalStateException("Cannot modify after calling findMethod");
            this.methodType = methodType;
            return this;
        }

        @Override
        public MosJvmMethodSearch setName(String name) {
            if(!isModifiable)
                throw new IllegalStateException("Cannot modify after calling findMethod");
            this.methodName = name;
            return this;
        }

        @Override
        public MosJvmMethodSearch setReturnType(Class<?> returnType) {
            if(!isModifiable)
                throw new IllegalStateException("Cannot modify after calling findMethod");
            this.returnType = returnType;
            return this;
        }

        @Override
        public MosJvmMethodSearch setArgTypes(Class<?> ... argTypes) {
            if(!isModifiable)
                throw new IllegalStateException("Cannot modify after calling findMethod");
            this.argTypes = argTypes;
            return this;
        }

        @Override
        public MosJvmMethodSearch setArgs(Object ... args) {
            // A null value gives a null type, meaning any reference parameter may take it.
            // Integer, Double and Boolean values become int, double and boolean so that direct
            // lookup finds primitive parameters; other wrappers such as Long keep their class and
            // rely on unboxing in the scan. The frozen check happens in setArgTypes.
            Class<?>[] argTypes = new Class<?>[args.length];
            for(int i = 0; i < args.length; i++) {
                Class<?> argType;
                if(args[i] == null)
                    argType = null;
                else {
                    argType = args[i].getClass();

                    if(argType.equals(Integer.class))
                        argType = Integer.TYPE;
                    else if(argType.equals(Double.class))
                        argType = Double.TYPE;
                    else if(argType.equals(Boolean.class))
                        argType = Boolean.TYPE;
                }
                argTypes[i] = argType;
            }
            return setArgTypes(argTypes);
        }

        @Override
        public MethodOrConstructor findMethod() throws MosJvmInvocationTargetNotFoundException
        {
            // Freezes the search before it becomes a key. Two threads missing at once may both
            // search; putIfAbsent keeps the first stored result.
            isModifiable = false;
            MethodOrConstructor methodFound = cachedMethods.get(this);
            if(methodFound == null) {
                methodFound = findMethodWithoutCache();
                cachedMethods.putIfAbsent(this, methodFound);
            }
            return methodFound;
        }

        private MethodOrConstructor findMethodWithoutCache() throws MosJvmInvocationTargetNotFoundException
        {
            List<Class<?>> classesToSearch;
            // A public class is searched alone; otherwise a breadth-first walk over superclasses
            // and interfaces stops at each public type it meets, so members are looked up through
            // the nearest public types.
            if((classToInvoke.getModifiers() & Modifier.PUBLIC) != 0)
                classesToSearch = Collections.singletonList(classToInvoke);
            else {
                classesToSearch = new LinkedList<>();
                Queue<Class<?>> classesToConsider = new LinkedList<>();
                classesToConsider.add(classToInvoke);
                for(;;) {
                    if(classesToConsider.isEmpty())
                        break;
                    Class<?> cls = classesToConsider.remove();
                    if((cls.getModifiers() & Modifier.PUBLIC) != 0)
                        classesToSearch.add(cls);
                    else {
                        if(cls.getSuperclass() != null)
                            classesToConsider.add(cls.getSuperclass());
                        classesToConsider.addAll(Arrays.asList(cls.getInterfaces()));
                    }
                }
            }

            final int SEARCH_TYPE_DIRECT_LOOKUP = 0;
            final int SEARCH_TYPE_FUZZY = 1;

            // Pass 0 is a direct lookup with the exact argument types; each later pass scans all
            // public constructors, or public methods of the wanted name, and ranks them. The first
            // pass yielding a candidate returns it.
            for(int searchTypeIt = SEARCH_TYPE_DIRECT_LOOKUP; searchTypeIt <= SEARCH_TYPE_FUZZY+1; ++searchTypeIt) {
                final int searchType = searchTypeIt;

                Stream<MethodOrConstructor> sourceMethods = classesToSearch.stream().flatMap(cls -> {
                    if(searchType == SEARCH_TYPE_DIRECT_LOOKUP) {
                        // getMethod cannot take a null type, so such searches skip straight to the
                        // scan.
                        if(Arrays.stream(argTypes).anyMatch(Objects::isNull))
                            return Stream.<MethodOrConstructor>empty();
                        try {
                            if(methodType == MosJvmMethodType.CONSTRUCTOR)
                                return Stream.of(MethodOrConstructor.wrap(cls.getConstructor(argTypes)));
                            else
                                return Stream.of(MethodOrConstructor.wrap(cls.getMethod(methodName, argTypes)));
                        } catch (NoSuchMethodException ex) {
                            return Stream.<MethodOrConstructor>empty();
                        }
                    } else {
                        if(methodType == MosJvmMethodType.CONSTRUCTOR)
                            return Arrays.stream(cls.getConstructors()).map(MethodOrConstructor::wrap);
                        else
                            return Arrays.stream(cls.getMethods()).map(MethodOrConstructor::wrap).filter(m -> m.getName().equals(methodName));
                    }
                });

                // Both passes keep only public members, then for methods keep static or non-static
                // ones by method type and those whose return type fits the wanted one.
                sourceMethods = sourceMethods.filter(m -> (m.getModifiers() & Modifier.PUBLIC) != 0);
                if(methodType != MosJvmMethodType.CONSTRUCTOR) {
                    switch (methodType) {
                        case STATIC: {
                            sourceMethods = sourceMethods.filter(m -> (m.getModifiers() & Modifier.STATIC) != 0);
                            break;
                        }
                        case INSTANCE: {
                            sourceMethods = sourceMethods.filter(m -> (m.getModifiers() & Modifier.STATIC) == 0);
                            break;
                        }
                    }
                    sourceMethods = sourceMethods.filter(m -> canReturnAsType(returnType, m.getReturnType()));
                }

                Optional<MethodOrConstructor> bestCandidate;
                if(searchType == SEARCH_TYPE_DIRECT_LOOKUP)
                    bestCandidate = sourceMethods.findAny();
                else {
                    // Keeps members passing every per-argument check and takes the highest by
                    // CandidateMethod ordering.
                    bestCandidate = sourceMethods.map(CandidateMethod::new).filter(candidateMethod -> {
                        Class<?>[] methodArgTypes = candidateMethod.mth.getParameterTypes();
                        // Needs equal parameter count, or, for varargs, at least one argument per
                        // fixed parameter: f(String, Object...) accepts one or more arguments,
                        // f(String, int) exactly two.
                        if (methodArgTypes.length != argTypes.length && !(candidateMethod.mth.isVarArgs() && argTypes.length >= methodArgTypes.length - 1))
                            return false;

                        /* If the last argument type in the call does not match the last argument type of the candidate method, treat as varargs call */
                        candidateMethod.isVarArgsMatch = candidateMethod.mth.isVarArgs() &&
                                (argTypes.length != methodArgTypes.length ||
                                argTypes[argTypes.length - 1] == null ||
                                !methodArgTypes[argTypes.length - 1].equals(argTypes[argTypes.length - 1]));

                        // Example: f(String, Object...) with (String, Integer, Integer) is a
                        // varargs match; String counts one exact fixed match and both Integers
                        // pass as Object without being exact. With (String, Object[]) the last
                        // type equals the array parameter, so the array is checked as one ordinary
                        // argument. Null types never count as exact.
                        for (int i = 0; i < argTypes.length; ++i) {
                            if (candidateMethod.isVarArgsMatch && i >= methodArgTypes.length - 1) {
                                Class<?> varArgType = methodArgTypes[methodArgTypes.length - 1].getComponentType();
                                if (!canPassAsArg(varArgType, argTypes[i]))
                                    return false;
                                if (argTypes[i] != null && isExactTypeMatch(varArgType, argTypes[i]))
                                    candidateMethod.numExactVarArgTypeMatches++;
                            } else {
                                if (!canPassAsArg(methodArgTypes[i], argTypes[i]))
                                    return false;
                                if (argTypes[i] != null && isExactTypeMatch(methodArgTypes[i], argTypes[i]))
                                    candidateMethod.numExactArgTypeMatches++;
                            }
                        }
                        return true;
                    }).max(Comparator.naturalOrder()).map(cm -> cm.mth);
                }
                if(bestCandidate.isPresent())
                    return bestCandidate.get();
            }

            // Gives for example: Static method 'foo' with parameter types (int,?) and return type
            // java.lang.String not found in Java class 'Calc', where ? marks an argument of
            // unknown type.
            StringBuilder errmsg = new StringBuilder();
            switch(methodType) {
                case STATIC:
                    errmsg.append("Static method '" + methodName + "'");
                    break;
                case INSTANCE:
                    errmsg.append("Instance method '" + methodName + "'");
                    break;
                case CONSTRUCTOR:
                    errmsg.append("Constructor");
                    break;
            }

            errmsg.append(" with parameter types ("+ typesArrayToString(argTypes)+")");
            if(methodType != MosJvmMethodType.CONSTRUCTOR)
                errmsg.append(" and return type "+ typToString(returnType));
            errmsg.append(" not found in Java class '" + classToInvoke.getName() + "'");

            throw new MosJvmInvocationTargetNotFoundException(errmsg.toString());
        }
    }

    /**
     * Ranks by exact fixed-argument matches, using exact varargs-element matches only on a tie: 2
     * fixed and 0 varargs beats 1 fixed and 5 varargs.
     */
    static class CandidateMethod implements Comparable<CandidateMethod>
    {
        final MethodOrConstructor mth;
        boolean isVarArgsMatch;
        int numExactArgTypeMatches = 0;
        int numExactVarArgTypeMatches = 0;

        CandidateMethod(MethodOrConstructor mth)
        {
            this.mth = mth;
        }

        @Override
        public int compareTo(CandidateMethod o) {
            if(numExactArgTypeMatches < o.numExactArgTypeMatches)
                return -1;
            if(numExactArgTypeMatches > o.numExactArgTypeMatches)
                return 1;
            if(numExactVarArgTypeMatches < o.numExactVarArgTypeMatches)
                return -1;
            if(numExactVarArgTypeMatches > o.numExactVarArgTypeMatches)
                return 1;
            return 0;
        }
    }

    /**
     * Prints null as ? and arrays by recursing on the component, so int[][] shows as int[][].
     */
    private static String typToString(Class<?> typ)
    {
        if(typ == null)
            return "?";
        if(typ.isArray())
            return typToString(typ.getComponentType())+"[]";
        return typ.getName();
    }

    /**
     * Comma-separated without spaces; an empty array gives an empty string.
     */
    static String typesArrayToString(Class<?>[] types)
    {
        StringBuilder sb = new StringBuilder();
        for(Class<?> t : types) {
            if(sb.length() > 0)
                sb.append(',');
            sb.append(typToString(t));
        }
        return sb.toString();
    }

    /**
     * Asks whether a member returning returnType can supply a varType value. Identical types, void
     * included, match; void on one side only never does; otherwise argument rules apply, so an int
     * return satisfies a wanted Integer or Object.
     */
    static boolean canReturnAsType(Class<?> varType, Class<?> returnType)
    {
        if(returnType.equals(varType))
            return true;
        if(returnType.equals(void.class) || varType.equals(void.class))
            return false;
        return canPassAsArg(varType, returnType);
    }

    /**
     * Allows assignability, boxing a primitive into a compatible reference (int into Number) and
     * unboxing its own wrapper into a primitive (Integer into int). No widening: an int value
     * fails a long parameter, since long is not assignable from int and Integer is not Long.
     */
    static boolean canPassAsArg(Class<?> paramType, Class<?> valType)
    {
        if(valType == null)
            return !paramType.isPrimitive();
        if(paramType.isAssignableFrom(valType))
            return true;
        if(valType.isPrimitive() && paramType.isAssignableFrom(getBoxedType(valType)))
            return true;
        if(paramType.isPrimitive() && valType.equals(getBoxedType(paramType)))
            return true;
        return false;
    }

    /**
     * Any non-primitive class, and void, gives Object.
     */
    static Class<?> getBoxedType(Class<?> primitiveType)
    {
        if (primitiveType.equals(Integer.TYPE))
            return Integer.class;
        else if (primitiveType.equals(Double.TYPE))
            return Double.class;
        else if (primitiveType.equals(Boolean.TYPE))
            return Boolean.class;
        else if (primitiveType.equals(Long.TYPE))
            return Long.class;
        else if (primitiveType.equals(Short.TYPE))
            return Short.class;
        else if (primitiveType.equals(Byte.TYPE))
            return Byte.class;
        else if (primitiveType.equals(Float.TYPE))
            return Float.class;
        else if (primitiveType.equals(Character.TYPE))
            return Character.class;
        else
            return Object.class;
    }

    /**
     * A primitive and its own wrapper count as exact in either direction; a supertype does not, so
     * Object against String is false.
     */
    static boolean isExactTypeMatch(Class<?> paramType, Class<?> valType)
    {
        if(paramType.equals(valType))
            return true;
        if(paramType.isPrimitive() || valType.isPrimitive()) {
            if(paramType.isPrimitive())
                return valType.equals(getBoxedType(paramType));
            else
                return paramType.equals(getBoxedType(valType));
        }
        return false;
    }
}

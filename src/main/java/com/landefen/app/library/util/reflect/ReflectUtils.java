/*
 * isApplicable answers whether arguments of given types may be passed to a parameter list, by
 * checking each position with isAssignable. compareMatchCost ranks two applicable lists by
 * totalCost, summing a per-argument distance from cost(): superclass steps for references,
 * widening steps for primitives, plus small penalties for boxing, interfaces and null.
 * PRIMITIVE_ORDER, wrap() and unwrap() are shared by both paths. A lower total means a closer
 * match, which lets a caller pick the most specific of several overloads.
 */
package com.landefen.app.library.util.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Method matching for ReflectMethods: accessibility, applicability of argument types (with
 * widening and, optionally, boxing) and which of two signatures fits given arguments better.
 */
public final class ReflectUtils {
    /**
     * Primitives ordered by widening; a higher index is wider, and boolean is absent, so its index
     * is -1.
     */
    private static final Class<?>[] PRIMITIVE_ORDER = {
            byte.class, short.class, char.class, int.class, long.class, float.class, double.class};

    private ReflectUtils() {
    }

    /**
     * setAccessible is called only when the method or its declaring class is not public.
     */
    public static void makeAccessible(Method method) {
        if (method != null && (!Modifier.isPublic(method.getModifiers())
                || !Modifier.isPublic(method.getDeclaringClass().getModifiers()))) {
            method.setAccessible(true);
        }
    }

    /** True when arguments of the given types can be passed to parameters of the declared types. */
    public static boolean isApplicable(Class<?>[] given, Class<?>[] declared, boolean autoboxing) {
        // Null arrays count as empty, so a no-argument call matches a method without parameters.
        given = given == null ? new Class<?>[0] : given;
        declared = declared == null ? new Class<?>[0] : declared;
        if (given.length != declared.length) {
            return false;
        }
        for (int i = 0; i < given.length; i++) {
            if (!isAssignable(given[i], declared[i], autoboxing)) {
                return false;
            }
        }
        return true;
    }

    /** Below 0 when signature a fits the actual argument types better than b, above 0 when worse. */
    public static int compareMatchCost(Class<?>[] a, Class<?>[] b, Class<?>[] actual) {
        // Example: actual {Integer}, a {Number}, b {Object}; Integer to Number costs 1 and Integer
        // to Object costs 2, so the result is below 0 and a wins.
        return Float.compare(totalCost(actual, a), totalCost(actual, b));
    }

    private static boolean isAssignable(Class<?> from, Class<?> to, boolean autoboxing) {
        // A null type stands for a null argument, which fits any reference parameter but no
        // primitive.
        if (from == null) {
            return !to.isPrimitive();
        }
        if (autoboxing) {
            // With boxing allowed, a primitive argument is boxed for a reference parameter, e.g.
            // int becomes Integer and then fits Number.
            if (from.isPrimitive() && !to.isPrimitive()) {
                from = wrap(from);
            } else if (!from.isPrimitive() && to.isPrimitive()) {
                // A non-wrapper class cannot unbox, so it can never fill a primitive parameter.
                from = unwrap(from);
                if (from == null) {
                    return false;
                }
            }
        }
        // Without boxing, a primitive and a reference type never match each other.
        if (from.isPrimitive() != to.isPrimitive()) {
            return false;
        }
        // Primitives match when equal or widening by order, e.g. byte to short or char to int;
        // short to char fails, and boolean only matches itself.
        if (from.isPrimitive()) {
            if (from == to) {
                return true;
            }
            // nothing widens to char or from/to boolean
            return to != char.class && wideningIndex(from) >= 0 && wideningIndex(to) > wideningIndex(from);
        }
        // References use the normal subtype test.
        return to.isAssignableFrom(from);
    }

    private static float totalCost(Class<?>[] actual, Class<?>[] declared) {
        float cost = 0;
        // Only positions present in both arrays are summed; lengths are already equal once
        // isApplicable has passed.
        for (int i = 0; i < actual.length && i < declared.length; i++) {
            cost += cost(actual[i], declared[i]);
        }
        return cost;
    }

    /** Steps up the class tree (interfaces count a quarter more), or primitive widening steps. */
    private static float cost(Class<?> from, Class<?> to) {
        // A null argument costs 1.5 whatever the parameter type.
        if (from == null) {
            return 1.5f;
        }
        if (to.isPrimitive() || from.isPrimitive()) {
            Class<?> src = from.isPrimitive() ? from : unwrap(from);
            // Crossing between primitive and reference costs 0.1; each widening step adds 0.1,
            // e.g. Integer to long is 0.1 + 0.1 = 0.2 and int to double is 0.3.
            float cost = from.isPrimitive() == to.isPrimitive() ? 0 : 0.1f;
            if (src != null && to.isPrimitive()) {
                int steps = wideningIndex(to) - wideningIndex(src);
                cost += steps > 0 ? steps * 0.1f : 0;
            }
            return cost;
        }
        float cost = 0;
        Class<?> c = from;
        // Each superclass step costs 1; reaching a class that implements the interface target adds
        // 0.25 and stops, e.g. ArrayList to List costs 0.25.
        while (c != null && !to.equals(c)) {
            if (to.isInterface() && to.isAssignableFrom(c)) {
                cost += 0.25f;
                break;
            }
            cost++;
            c = c.getSuperclass();
        }
        // Running past Object without meeting the target adds 1.5 to the steps counted.
        return c == null ? cost + 1.5f : cost;
    }

    /**
     * Returns -1 for boolean and for reference types.
     */
    private static int wideningIndex(Class<?> type) {
        for (int i = 0; i < PRIMITIVE_ORDER.length; i++) {
            if (PRIMITIVE_ORDER[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Non-primitive types come back unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return type;
    }

    /**
     * Returns null for any class that is not one of the eight wrappers.
     */
    private static Class<?> unwrap(Class<?> type) {
        for (Class<?> primitive : new Class<?>[]{int.class, long.class, boolean.class, double.class,
                float.class, char.class, byte.class, short.class}) {
            if (wrap(primitive) == type) {
                return primitive;
            }
        }
        return null;
    }
}

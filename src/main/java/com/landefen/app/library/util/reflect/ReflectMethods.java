/*
 * Finds a method by name and argument types on a class or its ancestors, then calls it after
 * making it accessible. findMethod first tries an exact declared match. If that fails, it scans
 * the declared methods of each class up the hierarchy for one whose parameters accept the given
 * types, and it prefers an inherited or interface declaration when ReflectUtils rates that one a
 * closer match. The invoke helpers normalise arguments to non-null arrays, derive types from
 * runtime classes when none are given, and throw NoSuchMethodException when nothing fits.
 */
package com.landefen.app.library.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射Method方法工具类
 */

public class ReflectMethods {
    /**
     * Searches depth-first through the interfaces of clazz and of each superclass, recursing into
     * super-interfaces. It returns the first declaration with exactly this name and parameter
     * list, or null.
     */
    private static Method findInterfaceMethod(Class<?> clazz, final String name, final Class<?>... parameterTypes) {
        while (clazz != null) {
            final Class<?>[] interfaces = clazz.getInterfaces();
            for (final Class<?> ccls : interfaces) {
                try {
                    // getDeclaredMethod throws rather than returning null, so a miss lands in the
                    // catch, which then searches that interface's own parents.
                    return ccls.getDeclaredMethod(name, parameterTypes);
                } catch (final NoSuchMethodException e) {
                    final Method m = findInterfaceMethod(ccls, name, parameterTypes);
                    if (m != null) {
                        return m;
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Starts at the superclass, skipping clazz itself, and returns the nearest ancestor class that
     * declares the exact signature, or null.
     */
    private static Method findSuperclassMethod(final Class<?> clazz, final String name, final Class<?>... parameterTypes) {
        Class<?> ccls = clazz.getSuperclass();
        while (ccls != null) {
            try {
                return ccls.getDeclaredMethod(name, parameterTypes);
            } catch (final NoSuchMethodException e) {
            }
            ccls = ccls.getSuperclass();
        }
        return null;
    }

    /**
     * Only when clazz has no exact declared match does the looser search run; clazz must be
     * non-null. If the looser search finds nothing, the method returns null instead of throwing.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        try {
            final Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
            ReflectUtils.makeAccessible(m);
            return m;
        } catch (final NoSuchMethodException e) {
            Method match = null;
            Class<?> ccls = clazz;
            while (ccls != null) {
                final Method[] methods = ccls.getDeclaredMethods();
                for (final Method m : methods) {
                    if (!m.getName().equals(methodName)) {
                        continue;
                    }
                    // The first name match whose parameters accept the requested types is then
                    // compared with the declaration it inherits from.
                    if (ReflectUtils.isApplicable(parameterTypes, m.getParameterTypes(), true)) {
                        final Method superM = findSuperMethod(m);
                        // 父类/接口中的方法匹配度更高时直接采用
                        if (superM != null && ReflectUtils.compareMatchCost(superM.getParameterTypes(), m.getParameterTypes(), parameterTypes) < 0) {
                            match = superM;
                            break;
                        }
                        // When no closer inherited match exists, the loop keeps going, so a later
                        // applicable overload in the same class replaces this one.
                        match = m;
                    }
                }
                // The search stops at the first class in the hierarchy that has any fitting
                // method, so a subclass overload hides the ancestor overloads.
                if (match != null) {
                    break;
                }
                ccls = ccls.getSuperclass();
            }
            if (match != null) {
                ReflectUtils.makeAccessible(match);
            }
            return match;
        }
    }

    /**
     * Looks for the same signature higher up and prefers an interface declaration over a
     * superclass one.
     */
    private static Method findSuperMethod(final Method m) {
        final Class<?> clazz = m.getDeclaringClass();
        final String name = m.getName();
        final Class<?>[] parameterTypes = m.getParameterTypes();
        final Method i = findInterfaceMethod(clazz, name, parameterTypes);
        if (i == null) {
            return findSuperclassMethod(clazz, name, parameterTypes);
        }
        return i;
    }

    public static Object invokeMethod(final Object object, final String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Normalising first means getArgTypes always receives an array, so the derived types line
        // up with args one to one.
        args = ReflectHelper.orEmptyArgs(args);
        // Types come from runtime classes: invokeMethod(obj, "f", 3) boxes 3, so the lookup asks
        // for Integer rather than int.
        return invokeMethodWithTypes(object, name, args, ReflectHelper.getArgTypes(args));
    }

    public static Object invokeMethodWithTypes(final Object object, final String name, Object[] args, Class<?>[] methodTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        methodTypes = ReflectHelper.orEmptyTypes(methodTypes);
        args = ReflectHelper.orEmptyArgs(args);
        // object must be non-null; the lookup uses its runtime class, not a declared type.
        final Method method = findMethod(object.getClass(), name, methodTypes);
        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " + name + "() on object: " + object.getClass().getName());
        }
        method.setAccessible(true);
        // An exception thrown by the target method arrives wrapped in InvocationTargetException.
        return method.invoke(object, args);
    }

    public static Object invokeStaticMethod(final Class objClass, final String name, Object... params)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        params = ReflectHelper.orEmptyArgs(params);
        return invokeStaticMethodWithTypes(objClass, name, params, ReflectHelper.getArgTypes(params));
    }

    public static Object invokeStaticMethodWithTypes(final Class objClass, final String name, Object[] params, Class<?>[] paramType)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        paramType = ReflectHelper.orEmptyTypes(paramType);
        params = ReflectHelper.orEmptyArgs(params);
        final Method method = findMethod(objClass, name, paramType);
        if (method == null) {
            throw new NoSuchMethodException("No such accessible method: " + name + "() on object: " + objClass.getName());
        }
        method.setAccessible(true);
        // The receiver is null because invoke ignores it for a static method; if the match is an
        // instance method, invoke throws NullPointerException.
        return method.invoke(null, params);
    }


}

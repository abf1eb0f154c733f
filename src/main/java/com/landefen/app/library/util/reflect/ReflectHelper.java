/*
 * Gathers reflection facts about classes: the full set of interfaces in a class hierarchy and the
 * values of a class's static final fields. It also normalises arguments for the method-invocation
 * helpers. orEmptyArgs, orEmptyTypes and getArgTypes turn null or empty input into shared empty
 * arrays or type arrays, so callers can hand them straight to reflective lookup and invoke.
 */
package com.landefen.app.library.util.reflect;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 反射辅助工具类
 */

public class ReflectHelper {

    /**
     * Shared zero-length arrays are returned in place of null or empty input, so no new array is
     * built per call.
     */
    static final Class<?>[] EMPTY_TYPES = new Class[0];
    static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Returns null for a null class. Otherwise it returns a duplicate-free list in discovery
     * order: each direct interface of the class is followed by the interfaces it extends, then
     * come the interfaces of each superclass in turn.
     */
    public static List<Class<?>> getAllInterfaces(final Class<?> cls) {
        if (cls == null) {
            return null;
        }
        // The LinkedHashSet keeps first-seen order and drops an interface that is reached by more
        // than one path.
        final LinkedHashSet<Class<?>> interfacesFound = new LinkedHashSet<>();
        collectInterfaces(cls, interfacesFound);
        return new ArrayList<>(interfacesFound);
    }

    /**
     * 递归获取所有对象的接口
     *
     * @param cls              需要查询的类
     * @param interfacesFound  辅助集合用于递归存储当前的接口 防止互相嵌套
     */
    private static void collectInterfaces(Class<?> cls, final HashSet<Class<?>> interfacesFound) {
        while (cls != null) {
            final Class<?>[] interfaces = cls.getInterfaces();
            for (final Class<?> i : interfaces) {
                // add returns false for an interface already seen, so each interface is walked
                // once and shared parent interfaces are not entered again.
                if (interfacesFound.add(i)) {
                    collectInterfaces(i, interfacesFound);
                }
            }
            // The loop ends when it passes Object, whose superclass is null; an interface has no
            // superclass, so a recursive call on an interface makes just one pass.
            cls = cls.getSuperclass();
        }
    }


    /**
     * 获取类所有final修饰的变量的值
     */
    public static <T> List<T> getFinalFieldValues(Class<?> cls) {
        if (cls == null) {
            return new ArrayList<>();
        }
        List<T> values = new ArrayList<>();
        try {
            Field[] fields = cls.getDeclaredFields();
            if (fields != null && fields.length > 0) {
                for (Field field : fields) {
                    // Only static fields have a value without an instance.
                    if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
                        String name = field.getName();
                        if (!TextUtils.isEmpty(name)) {
                            field.setAccessible(true);
                            // For a static field, Field.get ignores its instance argument, so the
                            // name string passed here has no effect on the value read.
                            Object value = field.get(name);
                            if (value != null) {
                                // The cast is unchecked: fields of different types share one list,
                                // and a mismatch with T only surfaces where the caller reads an
                                // element. Null values are skipped, so the list can be shorter
                                // than the number of matching fields.
                                values.add((T) value);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, such as an access error, ends the scan; the values gathered before it
            // are still returned.
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Treats null like an empty array. It returns false only when one side is null and the other
     * has elements, or when both are non-null and their lengths differ. Examples: (null, {}) gives
     * true, (null, {x}) gives false, ({a}, {b, c}) gives false.
     */
    static boolean argsMatch(final Object[] args, final Object[] methodArgs) {
        if (args == null && methodArgs != null && methodArgs.length > 0) {
            return false;
        }
        if (methodArgs == null && args != null && args.length > 0) {
            return false;
        }
        return args == null || methodArgs == null || args.length == methodArgs.length;
    }

    static Class<?>[] orEmptyTypes(final Class<?>[] types) {
        if (types == null || types.length == 0) {
            return EMPTY_TYPES;
        }
        return types;
    }

    static Object[] orEmptyArgs(final Object[] args) {
        if (args == null || args.length == 0) {
            return EMPTY_ARGS;
        }
        return args;
    }

    //根据参数信息数组 返回参数类型数组
    static Class<?>[] getArgTypes(final Object... args) {
        // Null stays null here, unlike in the or-empty helpers; both invoke helpers normalise args
        // first, so they never pass null.
        if (args == null) {
            return null;
        }
        if (args.length == 0) {
            return EMPTY_TYPES;
        }
        final Class<?>[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null argument has no class, so its slot stays null; getClass gives the runtime
            // class, e.g. Integer for a boxed int, never a primitive type.
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        return types;
    }
}

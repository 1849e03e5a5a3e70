/* Stand-in for the maker's utility library: creating configured classes by name. */
package com.telmerex.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /** Creates className through the first public constructor whose parameters accept the runtime classes of args. */
    public static Object loadClassInstance(String className, Class<?> expectedType, Object[] args)
            throws TelmerexReflectionException {
        Class<?> type = loadClass(className, expectedType);
        for (Constructor<?> constructor : type.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                return newInstance(constructor, args);
            }
        }
        throw new TelmerexReflectionException("No matching public constructor in " + className);
    }

    public static Object loadClassInstanceWithTypes(String className, Class<?> expectedType, Class<?>[] paramTypes,
            Object[] args) throws TelmerexReflectionException {
        Class<?> type = loadClass(className, expectedType);
        try {
            return newInstance(type.getConstructor(paramTypes), args);
        } catch (NoSuchMethodException e) {
            throw new TelmerexReflectionException("No matching public constructor in " + className, e);
        }
    }

    private static Class<?> loadClass(String className, Class<?> expectedType) throws TelmerexReflectionException {
        try {
            Class<?> type = Class.forName(className);
            if (!expectedType.isAssignableFrom(type)) {
                throw new TelmerexReflectionException(className + " is not a " + expectedType.getName());
            }
            return type;
        } catch (ClassNotFoundException | LinkageError e) {
            throw new TelmerexReflectionException("Cannot load class " + className, e);
        }
    }

    private static boolean accepts(Class<?>[] paramTypes, Object[] args) {
        if (paramTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null ? paramTypes[i].isPrimitive() : !paramTypes[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object newInstance(Constructor<?> constructor, Object[] args) throws TelmerexReflectionException {
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new TelmerexReflectionException("Constructor of " + constructor.getDeclaringClass().getName()
                    + " failed", e.getTargetException());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new TelmerexReflectionException("Cannot create " + constructor.getDeclaringClass().getName(), e);
        }
    }
}

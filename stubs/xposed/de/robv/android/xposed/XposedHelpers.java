/*
 * Stand-in for the Xposed framework API that LSPosed provides at run time: its reflection helpers,
 * done by plain reflection.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() { }

    public static Class<?> findClassIfExists(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError missing) {
            return null;
        }
    }

    /** The last argument is the callback; the ones before it are the parameter types. */
    public static void findAndHookMethod(Class<?> type, String name, Object... typesAndCallback) {
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndCallback[i];
        XposedBridge.hookMethod(findMethod(type, name, types),
                (XC_MethodHook) typesAndCallback[typesAndCallback.length - 1]);
    }

    public static void findAndHookMethod(String className, ClassLoader loader, String name,
                                         Object... typesAndCallback) {
        Class<?> type = findClassIfExists(className, loader);
        if (type == null) throw new IllegalArgumentException("Class not found: " + className);
        findAndHookMethod(type, name, typesAndCallback);
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... types) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodError(type.getName() + "#" + name + Arrays.toString(types));
    }

    /** The method of the class or its superclasses nearest to it that accepts these types. */
    public static Method findMethodBestMatch(Class<?> type, String name, Class<?>... types) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), types)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodError(type.getName() + "#" + name + Arrays.toString(types));
    }

    private static boolean accepts(Class<?>[] parameters, Class<?>[] types) {
        if (parameters.length != types.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> parameter = box(parameters[i]);
            if (types[i] != null && !parameter.isAssignableFrom(box(types[i]))) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    private static Class<?>[] typesOf(Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i] == null ? null : args[i].getClass();
        return types;
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object callMethod(Object target, String name, Object... args) {
        return invoke(findMethodBestMatch(target.getClass(), name, typesOf(args)), target, args);
    }

    public static Object callStaticMethod(Class<?> type, String name, Object... args) {
        Method method = findMethodBestMatch(type, name, typesOf(args));
        if (!Modifier.isStatic(method.getModifiers()))
            throw new NoSuchMethodError(type.getName() + "#" + name + " is not static");
        return invoke(method, null, args);
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(type.getName() + "#" + name);
    }

    public static Object getObjectField(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean getBooleanField(Object target, String name) {
        try {
            return findField(target.getClass(), name).getBoolean(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

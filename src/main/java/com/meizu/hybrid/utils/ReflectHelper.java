package com.meizu.hybrid.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads vendor fields and calls vendor methods that only some ROMs have; each call throws where the
 * class or member is missing, and the callers fall back.
 */
public class ReflectHelper {

    public static Object getStaticField(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getField(fieldName);
        return field.get(null);
    }

    public static Object invokeStatic(String className, String methodName, Class<?>[] types, Object... args)
            throws Exception {
        Method method = Class.forName(className).getMethod(methodName, types);
        return method.invoke(null, args);
    }
}

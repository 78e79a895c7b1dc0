package com.meizu.platform.util;

import java.lang.reflect.Method;

/**
 * Calls a method by name on an object, for APIs that only some ROMs have. The result says whether the call
 * could be made.
 */
public class Reflector {
    private final Object mTarget;
    private String mMethodName;
    private Object[] mArgs = new Object[0];

    private Reflector(Object target) {
        mTarget = target;
    }

    public static Reflector from(Object target) {
        return new Reflector(target);
    }

    public Reflector setMethodName(String name) {
        mMethodName = name;
        return this;
    }

    public Reflector setArgs(Object[] args) {
        mArgs = args == null ? new Object[0] : args;
        return this;
    }

    public Result invoke() {
        Result result = new Result();
        if (mTarget == null || mMethodName == null) {
            return result;
        }
        for (Class<?> c = mTarget.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(mMethodName) && m.getParameterTypes().length == mArgs.length) {
                    try {
                        m.setAccessible(true);
                        result.value = m.invoke(mTarget, mArgs);
                        result.ok = true;
                        return result;
                    } catch (Exception | LinkageError e) {
                        // argument types did not fit, or the call failed: try the next candidate
                    }
                }
            }
        }
        return result;
    }

    public static class Result {
        public boolean ok;
        public Object value;
    }
}

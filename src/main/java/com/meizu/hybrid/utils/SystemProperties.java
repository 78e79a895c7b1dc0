/*
 * Reads Android system properties by calling the hidden android.os.SystemProperties class through
 * reflection. The class is loaded once through the caller's class loader. Each looked-up Method is
 * cached in a map under a key built from its name and parameter types, so later calls skip
 * getMethod. Every getter returns its default, or "" for the one-argument get, when loading,
 * lookup or invocation fails; only IllegalArgumentException is rethrown.
 */
package com.meizu.hybrid.utils;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SystemProperties {

    private static Class mClz;
    private static Map<String, Method> mMethodMap;

    static {
        // ArrayMap exists from API 19 onward; older releases use HashMap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mMethodMap = new ArrayMap<>();
        } else {
            mMethodMap = new HashMap<>();
        }
    }

    private SystemProperties() {

    }

    public static String get(Context context, String key)
            throws IllegalArgumentException {
        // "" is returned whenever the property cannot be read.
        String ret = "";
        String methodName = "get";
        try {
            getSystemProperties(context);

            Class<?>[] paramTypes = {String.class};
            String fullName = getMethodMapKey(methodName, paramTypes);
            // A cache hit skips the reflective lookup; on a miss the Method is looked up once and
            // stored.
            Method get = mMethodMap.get(fullName);
            if (get == null) {
                get = mClz.getMethod(methodName, paramTypes);
                mMethodMap.put(fullName, get);
            }

            // A null key makes new String throw NullPointerException, which is caught, so "" is
            // returned.
            Object[] params = {new String(key)};
            // The method is static, so invoke ignores the receiver argument.
            ret = (String) get.invoke(mClz, params);
        } catch (IllegalArgumentException iAE) {
            // An IllegalArgumentException raised inside the called method arrives wrapped in
            // InvocationTargetException and is swallowed below. Only one thrown by invoke itself,
            // for arguments it rejects, reaches the caller.
            throw iAE;
        } catch (Exception e) {
        }

        return ret;
    }

    public static String get(Context context, String key, String def)
            throws IllegalArgumentException {
        // def is the result whenever the lookup or the call fails.
        String ret = def;
        String methodName = "get";
        try {
            getSystemProperties(context);

            Class<?>[] paramTypes = {String.class, String.class};
            String fullName = getMethodMapKey(methodName, paramTypes);
            Method get = mMethodMap.get(fullName);
            if (get == null) {
                get = mClz.getMethod(methodName, paramTypes);
                mMethodMap.put(fullName, get);
            }

            Object[] params = {new String(key), new String(def)};
            ret = (String) get.invoke(mClz, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }

        return ret;
    }

    public static Integer getInt(Context context, String key, int def)
            throws IllegalArgumentException {
        Integer ret = Integer.valueOf(def);
        String methodName = "getInt";
        try {
            getSystemProperties(context);

            Class<?>[] paramTypes = {String.class, int.class};
            String fullName = getMethodMapKey(methodName, paramTypes);
            Method getInt = mMethodMap.get(fullName);
            if (getInt == null) {
                getInt = mClz.getMethod(methodName, paramTypes);
                mMethodMap.put(fullName, getInt);
            }

            // invoke returns the primitive int result boxed, so the cast to Integer holds.
            Object[] params = {new String(key), new Integer(def)};
            ret = (Integer) getInt.invoke(mClz, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }

        return ret;
    }

    public static Long getLong(Context context, String key, long def)
            throws IllegalArgumentException {
        Long ret = Long.valueOf(def);
        String methodName = "getLong";
        try {
            getSystemProperties(context);

            Class<?>[] paramTypes = {String.class, long.class};
            String fullName = getMethodMapKey(methodName, paramTypes);
            Method getLong = mMethodMap.get(fullName);
            if (getLong == null) {
                getLong = mClz.getMethod(methodName, paramTypes);
                mMethodMap.put(fullName, getLong);
            }

            Object[] params = {new String(key), new Long(def)};
            ret = (Long) getLong.invoke(mClz, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }

        return ret;
    }

    public static Boolean getBoolean(Context context, String key, boolean def)
            throws IllegalArgumentException {
        Boolean ret = Boolean.valueOf(def);
        String methodName = "getBoolean";
        try {
            getSystemProperties(context);

            Class<?>[] paramTypes = {String.class, boolean.class};
            String fullName = getMethodMapKey(methodName, paramTypes);
            Method getBoolean = mMethodMap.get(fullName);
            if (getBoolean == null) {
                getBoolean = mClz.getMethod(methodName, paramTypes);
                mMethodMap.put(fullName, getBoolean);
            }
            Object[] params = {new String(key), Boolean.valueOf(def)};
            ret = (Boolean) getBoolean.invoke(mClz, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Loads the class once; later calls reuse mClz whatever context they pass.
     */
    private static Class<?> getSystemProperties(Context context)
            throws Exception {
        if (mClz == null) {
            mClz = context.getClassLoader().loadClass(
                    "android.os.SystemProperties");
        }
        return mClz;
    }

    /**
     * e.g. ("getInt", String.class, int.class) gives "getInt#(java.lang.String,int)#bestmatch";
     * including the parameter types keeps the two get overloads apart.
     */
    private static String getMethodMapKey(String methodName,
                                          Class<?>... paramTypes) {
        StringBuilder builder = new StringBuilder(methodName);
        builder.append('#');
        builder.append(getParamsTypesString(paramTypes));
        builder.append("#bestmatch");
        return builder.toString();
    }

    private static String getParamsTypesString(Class<?>... paramTypes) {
        StringBuilder builder = new StringBuilder("(");
        boolean first = true;
        for (Class<?> param : paramTypes) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            // A null type is written as "null" rather than throwing.
            if (param != null) {
                builder.append(param.getCanonicalName());
            } else {
                builder.append("null");
            }
        }
        builder.append(")");
        return builder.toString();
    }

}

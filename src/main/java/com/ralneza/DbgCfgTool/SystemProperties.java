/*
 * Calls the hidden android.os.SystemProperties class by reflection through ReflectionUtil, with
 * the same get, getBoolean, getInt and set methods. When a reflective call fails, get returns
 * null, while getBoolean and getInt throw NullPointerException when they unbox the null result.
 */
package com.ralneza.DbgCfgTool;

public class SystemProperties {
    private static final String CLASS_NAME = "android.os.SystemProperties";

    public static String get(String key) {
        return (String) ReflectionUtil.staticMethodWithReturn(CLASS_NAME, "get", key);
    }

    public static String get(String key, String def) {
        // Parameter types are given, since a null def has no runtime class to take them from.
        return (String) ReflectionUtil.staticMethodWithReturn(CLASS_NAME, "get",
                new Class[] { String.class, String.class }, new Object[] { key, def });
    }

    public static boolean getBoolean(String key, boolean def) {
        // The def argument is boxed to Boolean and argConvert maps it back to boolean, so the
        // lookup matches getBoolean(String, boolean); getInt works the same way with int.
        return (Boolean) ReflectionUtil.staticMethodWithReturn(CLASS_NAME, "getBoolean", key, def);
    }

    public static int getInt(String key, int def) {
        return (Integer) ReflectionUtil.staticMethodWithReturn(CLASS_NAME, "getInt", key, def);
    }

    public static void set(String key, String value) {
        ReflectionUtil.staticMethod(CLASS_NAME, "set", key, value);
    }
}

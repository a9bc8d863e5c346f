/*
 * Wraps Java reflection so callers can call methods, build objects and read or write fields by
 * name, either on an instance or on a class named by a string. The varargs overloads pass their
 * arguments through argConvert, which derives a parameter-type array from each argument's runtime
 * class. They then delegate to the overloads that take explicit Class[] and Object[] arrays. Every
 * lookup and call catches any exception, logs a warning under the "pftrace" tag and returns null
 * or nothing, so a null result can mean a failure or a method that really returned null.
 */
package com.ralneza.DbgCfgTool;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

public class ReflectionUtil {
    /**
     * Maps each boxed wrapper class to its primitive type so argConvert can turn an Integer
     * argument into an int parameter type; the static block below fills it once.
     */
    private static HashMap<Class, Class> mPrimitiveMap = new HashMap<Class, Class>();
    private static final String TAG = "pftrace";
    static {
        mPrimitiveMap.put(Integer.class, Integer.TYPE);
        mPrimitiveMap.put(Long.class, Long.TYPE);
        mPrimitiveMap.put(Boolean.class, Boolean.TYPE);
        mPrimitiveMap.put(Byte.class, Byte.TYPE);
        mPrimitiveMap.put(Character.class, Character.TYPE);
        mPrimitiveMap.put(Short.class, Short.TYPE);
        mPrimitiveMap.put(Float.class, Float.TYPE);
        mPrimitiveMap.put(Double.class, Double.TYPE);
    }

    // Conversion arguments class. ex. Integer.class -> int.class, String.class -> String.class
    private static ArgsClass argConvert(Object... arg) {
        ArgsClass ac = new ArgsClass();
        ac.objClass = new Class[arg.length];
        ac.objData = new Object[arg.length];
        for (int i = 0; i < arg.length; i++) {
            // A wrapper class is replaced by its primitive, so calling with (5, "x") searches for
            // the signature (int, String), and a method declared with an Integer or Object
            // parameter is not found. A null argument throws NullPointerException here, because
            // this loop sits outside any try block.
            if (mPrimitiveMap.containsKey(arg[i].getClass()))
                ac.objClass[i] = mPrimitiveMap.get(arg[i].getClass());
            else
                ac.objClass[i] = arg[i].getClass();
            ac.objData[i] = arg[i];
        }
        return ac;
    }

    // Check a method which have this calss member or not.
    public static boolean haveMethod(Object obj, String name, Class[] paramClass, Object[] args) {
        Method mf = null;
        try {
            // getMethod matches only public methods, declared or inherited, whose parameter types
            // equal paramClass exactly; a missing one throws NoSuchMethodException, which the
            // catch turns into false.
            mf = Class.forName(obj.getClass().getName()).getMethod(name, paramClass);
        }
        catch (Exception e) {
            return false;
        }
        return mf != null ? true : false;
    }

    // Check a method which have this calss member or not.
    public static boolean haveMethod(Object obj, String name, Object... arg) {
        ArgsClass ac = argConvert(arg);
        return haveMethod(obj, name, ac.objClass, ac.objData);
    }

    // Run a method without return.
    public static void method(Object obj, String name, Object... arg) {
        // The result is discarded; failures are still logged by methodWithReturn.
        methodWithReturn(obj, name, arg);
    }

    // Run a method and return the thing.
    public static Object methodWithReturn(Object obj, String name, Class[] paramClass, Object[] args) {
        Object retObj = null;
        try {
            Method mf = Class.forName(obj.getClass().getName()).getMethod(name, paramClass);
            // setAccessible lets the call go through even when the public method is declared in a
            // class that is not itself public.
            mf.setAccessible(true);
            // invoke boxes primitive results, so an int-returning method yields an Integer; an
            // exception thrown inside the method arrives wrapped in InvocationTargetException and
            // ends in the log with a null result.
            retObj = mf.invoke(obj, args);
        }
        catch (Exception e) {
            Log.w(TAG, "method " + name + Arrays.toString(args) + " error: " + e.getMessage());
        }
        return retObj;
    }

    // Run a method and return the thing.
    public static Object methodWithReturn(Object obj, String name, Object... arg) {
        ArgsClass ac = argConvert(arg);
        return methodWithReturn(obj, name, ac.objClass, ac.objData);
    }

    // New an instance with the no-argument constructor, ex.
    //   String str = (String)ReflectionUtil.newInstance("java.lang.String"); // Just like new String()
    public static Object newInstance(String className) {
        Class<?> clazz = null;
        Constructor<?> cons = null;
        Object object = null;
        try {
            Class<?>[] paramTypes = { };
            Object[] args = { };
            clazz = Class.forName(className);
            // Only a public constructor with no parameters is looked up; a class lacking one
            // yields null after the warning.
            cons = clazz.getConstructor(paramTypes);
            object = cons.newInstance(args);
        }
        catch (Exception e) {
            Log.w(TAG, "new instance " + className + " error: " + e.getMessage());
        }
        return object;
    }

    // Run a static method without return.
    public static void staticMethod(String className, String name, Object... arg) {
        staticMethodWithReturn(className, name, arg);
    }

    // Run a static method and return the thing.
    public static Object staticMethodWithReturn(String className, String name, Class[] paramClass, Object[] args) {
        Object retObj = null;
        try {
            Class<?> c = Class.forName(className);
            Method mf = c.getMethod(name, paramClass);
            mf.setAccessible(true);
            // invoke ignores the null receiver when the method is static.
            retObj = mf.invoke(null, args);
        }
        catch (Exception e) {
            Log.w(TAG, "static method " + name + Arrays.toString(args) + " error: " + e.getMessage());
            // Unlike the instance variant, this path also prints the full stack trace.
            e.printStackTrace();
        }
        return retObj;
    }

    // Run a static method and return the thing.
    public static Object staticMethodWithReturn(String className, String name, Object... arg) {
        ArgsClass ac = argConvert(arg);
        return staticMethodWithReturn(className, name, ac.objClass, ac.objData);
    }

    /**
     * Calls the static asInterface(IBinder) of the named class and returns its result; if the
     * class or method is missing or the call throws, the result is null and only a stack trace is
     * printed.
     */
    public static Object stubAsInterface(String className, IBinder binder) {
        Object ret = null;
        try {
            Class<?> c = Class.forName(className);
            Method method = c.getMethod("asInterface", IBinder.class);
            method.setAccessible(true);
            ret = method.invoke(null, binder);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // Get member variable.
    public static Object variable(Object obj, String name) {
        Object retObj = null;
        try {
            // getDeclaredField searches only the object's own runtime class, so a field declared
            // in a superclass is not found and the result is null.
            Field field = Class.forName(obj.getClass().getName()).getDeclaredField(name);
            field.setAccessible(true);
            retObj = field.get(obj);
        }
        catch (Exception e) {
            Log.w(TAG, "get variable " + name + " error: " + e.getMessage());
        }
        return retObj;
    }

    // Get static variable.
    public static Object variableFinalStatic(Class clazz, String name) {
        Object retObj = null;
        try {
            // The field is read with a null receiver, so it must be static; for an instance field
            // get throws and the result is null.
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            retObj = field.get(null);
        }
        catch (Exception e) {
            Log.w(TAG, "get static variable " + name + " error: " + e.getMessage());
        }
        return retObj;
    }

    // Set variable.
    public static void variableSet(Object obj, String name, Object data) {
        try {
            Field field = Class.forName(obj.getClass().getName()).getDeclaredField(name);
            field.setAccessible(true);
            // set unboxes data for a primitive field; a value of the wrong type throws
            // IllegalArgumentException, which is logged, and the field keeps its old value.
            field.set(obj, data);
        }
        catch (Exception e) {
            Log.w(TAG, "set variable " + name + " error: " + e.getMessage());
        }
    }

    /**
     * Holds the derived parameter types and the argument values, matched by index, as built by
     * argConvert.
     */
    private static class ArgsClass {
        Class[] objClass;
        Object[] objData;
    }
}

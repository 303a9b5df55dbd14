/*
 * Runs a given Method on a target object through Java reflection and returns its result, letting
 * reflection's checked exceptions reach the caller.
 */
package com.opera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Helper class that invokes a method reflectively.
 */
public class LCInvoke
{
    public LCInvoke() {}
    
    public static Object invoke(Method m, Object object, Object[] args)
        throws IllegalAccessException, InvocationTargetException
    {
        // For a static method, Method.invoke ignores the object argument.
        return m.invoke(object, args);
    }
}

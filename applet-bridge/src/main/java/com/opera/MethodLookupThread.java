/*
 * Scans a class's public methods on a separate thread for a given name and reports a bitmask of
 * JM_STATIC and JM_NONSTATIC to native code, together with the resumer. MethodResolver.hasMethod
 * starts it. It repeats the synchronous hasMethod scan but answers asynchronously, and on any
 * exception it still reports 0 so the waiting side is resumed.
 */
package com.opera;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class MethodLookupThread extends Thread {
    public void run() {
        try {
            Method[] methods = clazz.getMethods();
            int result = 0;
            for (int i = 0; i < methods.length; i++) {
                if (name.equals(methods[i].getName())) {
                    // method names match -- check static/nonstatic part
                    if (!isStatic || Modifier.isStatic(methods[i].getModifiers())) {
                        if (Modifier.isStatic(methods[i].getModifiers())) {
                            result |= MethodResolver.JM_STATIC;
                        } else {
                            result |= MethodResolver.JM_NONSTATIC;
                        }
                    }
                }
            }
            setMethodLookupResult(result, resumer);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            setMethodLookupResult(0, resumer);
        }
    }
    private Class clazz;
    private String name;
    private boolean isStatic;
    private JSObject resumer;
    MethodLookupThread(Class clazz, String name, boolean isStatic, JSObject resumer) {
        this.clazz = clazz;
        this.name = name;
        this.isStatic = isStatic;
        this.resumer = resumer;
    }
    private native void setMethodLookupResult(int result, JSObject resumer);
}

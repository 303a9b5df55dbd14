/*
 * Hands a reflected call (method, target, arguments) to the static invoke method of
 * com.opera.LCInvoke, which is found through the current thread's context class loader and kept in
 * a static field shared by all instances.
 */
package com.opera;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

class PrivilegedInvoke implements PrivilegedExceptionAction {

    private static Method lcInvoke = null;
            
    private Object obj;
    private Method meth;
    private Object[] params;

    PrivilegedInvoke(Object obj, Method meth, Object[] params) {
        this.obj = obj;
        this.meth = meth;
        this.params = params;
    }
    
    private Method getLCInvokeMethod() throws Exception {
        // The lookup runs inside a privileged block; while it fails, the field stays null and the
        // exception reaches the caller of run.
        if (lcInvoke == null) {            
            lcInvoke = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return Class.forName("com.opera.LCInvoke", true, Thread.currentThread().getContextClassLoader()).getDeclaredMethod("invoke", new Class[]{Method.class, Object.class, Object[].class});
                        }

                    });
        }
        return lcInvoke;    
    }

    public Object run() throws Exception {
        // The null receiver works only because invoke is called as a static method.
        return getLCInvokeMethod().invoke(null, new Object[] {meth, obj, params});
    }        
}

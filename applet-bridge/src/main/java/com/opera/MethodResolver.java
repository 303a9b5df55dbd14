/*
 * Static helpers that connect script calls to Java reflection. They map Java types to the JSTYPE
 * codes and to JVM type descriptors, convert descriptors back to classes, and read public fields
 * through LiveConnectPrivilegedActions. Class lookup, method lookup and invocation are handed to
 * FindClassThread, MethodLookupThread and InvocationThread, which report later through a JSObject
 * resumer. The synchronous helpers answer directly: hasField returns a type code OR'd with the
 * STATIC and FINAL bits, and findMethod returns a descriptor string or null.
 */
package com.opera;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import netscape.plugin.Plugin;

class MethodResolver {
    static Class jsobjectClass;
    static Class objectClass;
    static Class stringClass;
    static Class classClass;
    static Class doubleClass;
    static Class booleanClass;
    
    static {
        try {
            // If the JSObject class cannot be loaded, jsobjectClass stays null. classToJSType then
            // never returns JSTYPE_OBJECT, because equals(null) is false.
            jsobjectClass = Class.forName("netscape.javascript.JSObject");
            objectClass = Class.forName("java.lang.Object");
            stringClass = java.lang.String.class;
            classClass = java.lang.Class.class;
            doubleClass = java.lang.Double.class;
            booleanClass = java.lang.Boolean.class;
        } catch (ClassNotFoundException cnfe) {
        }
    }
    
    /**
     * The type codes 0 to 5 occupy the low three bits, and JSTYPE_STATIC and JSTYPE_FINAL are OR'd
     * above them. For example, a public static final int field gives 1|8|16 = 25.
     */
    final static int JSTYPE_NOTFOUND = 0;            /* reflected field not found */
    final static int JSTYPE_NUMBER = 1;         /* JS primitive types */
    final static int JSTYPE_BOOLEAN = 2;
    final static int JSTYPE_OBJECT = 3;         /* it's a JSObject */
    final static int JSTYPE_JAVAARRAY = 4;      /* JavaArray */
    final static int JSTYPE_JAVAOBJECT = 5;     /* JavaObject */
    final static int JSTYPE_STATIC = 0x08; /* field is static */
    final static int JSTYPE_FINAL = 0x10; /* field is final */
    
    final static int JM_NOTFOUND = 0;
    /**
     * The bits combine: 3 means both a static and an instance method carry the name.
     */
    final static int JM_NONSTATIC = (1<<0);
    final static int JM_STATIC = (1<<1);
    
    /**
     * true only means the lookup thread was started. Whether the class exists arrives later
     * through the resumer.
     */
    static boolean findClass(String className, JSObject resumer, String origin, int contextId) {
        try {
            (new FindClassThread(className, resumer, origin, contextId)).start();
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }
    
    static String findMethod(Class clazz, String methodName,
    String methodSignature, Object[] args,
    boolean isStatic) {
        // The name "<init>" selects constructor resolution. makeSignature then gets a null return
        // type and ends the descriptor with V.
        if (methodName.equals("<init>")) {
            // constructor
            Constructor cons = LC3Resolver.resolveConstructor(clazz, methodSignature, args, isStatic);
            if (cons != null) {
                return makeSignature(null, cons.getParameterTypes());
            }
        } else {
            Method m = LC3Resolver.resolveMethod(clazz, methodName, methodSignature, args, isStatic);
            if (m != null) {
                return makeSignature(m.getReturnType(),
                m.getParameterTypes());
            }
        }
        return null;
    }
    
    /**
     * Builds a method descriptor. For example, parameters (int, String) with a boolean return give
     * "(ILjava/lang/String;)Z". Null entries in parameters are skipped.
     */
    static String makeSignature(Class returnType, Class[] parameters) {
        String result = new String("(");
        for (int i = 0; i < parameters.length; ++i) {
            if (parameters[i] != null) {
                result += getTypeSignature(parameters[i]);
            }
        }
        result += ")";
        if (returnType != null) {
            result += getTypeSignature(returnType);
        } else {
            result += "V";
        }
        return result;
    }
    
    static boolean hasMethod(Class clazz, String methodName, boolean isStatic,
    JSObject resumer) {
        try {
            // Asynchronous form: it returns true once the thread starts, and the bitmask goes to
            // the resumer.
            MethodLookupThread t = new MethodLookupThread(clazz, methodName, isStatic, resumer);
            t.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }
    
    /**
     * Synchronous form of the same scan. It returns 0 (JM_NOTFOUND) when no public method carries
     * the name.
     */
    static int hasMethod(Class clazz, String methodName, boolean isStatic) {
        Method[] methods = clazz.getMethods();
        int result = 0;
        for (int i = 0; i < methods.length; i++) {
            if (methodName.equals(methods[i].getName())) {
                // method names match -- check static/nonstatic part
                if (!isStatic || Modifier.isStatic(methods[i].getModifiers())) {
                    if (Modifier.isStatic(methods[i].getModifiers())) {
                        result |= JM_STATIC;
                    } else {
                        result |= JM_NONSTATIC;
                    }
                }
            }
        }
        return result;
    }
    
    static int hasField(Class clazz, String fieldName, boolean getStatic) {
        try {
            // getField sees only public fields, inherited ones included. Any other field ends in
            // the NoSuchFieldException branch.
            Field f = clazz.getField(fieldName);
            // With getStatic, an instance field is reported as not found. For example, an instance
            // field public final double x gives 0 here, but 1|16 = 17 without getStatic.
            if (getStatic && !Modifier.isStatic(f.getModifiers())) {
                return JSTYPE_NOTFOUND;
            }
            return (classToJSType(f.getType()) |
            (Modifier.isStatic(f.getModifiers()) ? JSTYPE_STATIC : 0 ) |
            (Modifier.isFinal(f.getModifiers()) ? JSTYPE_FINAL : 0 ));
        } catch (NoSuchFieldException nsfe) {
            return JSTYPE_NOTFOUND;
        }
    }
    
    static int classToJSType(Class c) {
        // char counts as a number, which matches getFieldDouble converting Character values.
        if (c.equals(byte.class) ||
        c.equals(char.class) ||
        c.equals(short.class) ||
        c.equals(int.class) ||
        c.equals(long.class) ||
        c.equals(float.class) ||
        c.equals(double.class)) {
            return JSTYPE_NUMBER;
        } else if (c.equals(boolean.class)) {
            return JSTYPE_BOOLEAN;
        } else if (c.equals(jsobjectClass)) {
            return JSTYPE_OBJECT;
        } else if (c.isArray()) {
            return JSTYPE_JAVAARRAY;
        } else {
            return JSTYPE_JAVAOBJECT;
        }
    }
    
    static String getFieldTypeName(Class clazz, String fieldName, boolean getStatic) {
        try {
            Field f = clazz.getField(fieldName);
            if (getStatic && !Modifier.isStatic(f.getModifiers())) {
                return null;
            }
            return getTypeSignature(f.getType());
        } catch (NoSuchFieldException nsfe) {
            return null;
        }
    }
    
    /**
     * Any failure is printed and returns 0.0, which callers cannot tell apart from a real zero.
     */
    static double getFieldDouble(Class clazz, String fieldName, Object obj, String origin, int contextId) {
        try {
            Object res = LiveConnectPrivilegedActions.getField(clazz.getField(fieldName), obj, origin, contextId);
            if (res instanceof Character) {
                // Character is not a Number, so it is unboxed separately; for example, 'A' gives
                // 65.0.
                return (double) ((Character) res).charValue();
            } else {
                // A Boolean or another non-numeric value throws ClassCastException here, and the
                // catch turns it into 0.0.
                return ((Number) res).doubleValue();
            }
        } catch (Exception e) {
            // this should not happen
            e.printStackTrace(System.err);
            return 0.0;
        }
    }
    
    static boolean getFieldBoolean(Class clazz, String fieldName, Object obj, String origin, int contextId) {
        try {
            return ((Boolean) LiveConnectPrivilegedActions.getField(clazz.getField(fieldName), obj, origin, contextId)).booleanValue();
        } catch (Exception e) {
            // this should not happen
            e.printStackTrace(System.err);
            return false;
        }
    }
    
    static Object getFieldObject(Class clazz, String fieldName, Object obj, String origin, int contextId) {
        try {
            return (LiveConnectPrivilegedActions.getField(clazz.getField(fieldName), obj, origin, contextId));
        } catch (Exception e) {
            // this should not happen
            e.printStackTrace(System.err);
            return null;
        }
    }
    
    static boolean isAssignableFrom(String targetType, Object sourceObj) {
        try {
            Class c = getTypeFromSignature(targetType);
            return c.isAssignableFrom(sourceObj.getClass());
        } catch (Exception e) {
            return false;
        }
    }
    
    private static Class getTypeFromSignature(String name) {
        try {
            // An empty name throws StringIndexOutOfBoundsException. Only ClassNotFoundException is
            // caught below, so the callers' own catch handles it.
            char first = name.charAt(0);
            switch (first) {
                case 'Z':
                    return boolean.class;
                case 'B':
                    return byte.class;
                case 'C':
                    return char.class;
                case 'S':
                    return short.class;
                case 'I':
                    return int.class;
                case 'J':
                    return long.class;
                case 'F':
                    return float.class;
                case 'D':
                    return double.class;
                case 'V':
                    return void.class;
                case '[':
                    // Class.forName accepts array descriptors in dotted form, such as
                    // "[Ljava.lang.String;", so the slashes of a signature become dots.
                    return Class.forName(name.replace('/', '.'));
                case 'L': {
                    // For example, "Ljava/lang/String;" gives java.lang.String. Text after the
                    // first ';' is ignored, and without a ';' the substring call throws.
                    int end = name.indexOf(';');
                    name = name.replace('/', '.');
                    return Class.forName(name.substring(1, end));
                }
                default:
                    return null;
            }
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
    }
    
    /**
     * Primitives map to one letter. Array class names are already in descriptor form ("[I",
     * "[Ljava.lang.String;") and only need slashes. Any other class is wrapped as L...;.
     */
    private static String getTypeSignature(Class type) {
        if (type.isPrimitive()) {
            if (type.equals(boolean.class)) {
                return new String("Z");
            } else if (type.equals(byte.class)) {
                return new String("B");
            } else if (type.equals(char.class)) {
                return new String("C");
            } else if (type.equals(double.class)) {
                return new String("D");
            } else if (type.equals(float.class)) {
                return new String("F");
            } else if (type.equals(int.class)) {
                return new String("I");
            } else if (type.equals(long.class)) {
                return new String("J");
            } else if (type.equals(short.class)) {
                return new String("S");
            } else if (type.equals(void.class)) {
                return new String("V");
            }
        } else if (type.isArray()) {
            return type.getName().replace('.', '/');
        } else {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        return null;
    }

    
    /**
     * For example, class a.b.C with method m gives "native_a_b_C_m".
     */
    private static String getJRIStubName(Class c, Method m) {
        return "native_" + c.getName().replace('.','_') +
        "_" + m.getName();
    }
    
    private static int nativeMethodCount(Method[] methods) {
        int count = 0;
        for (int i = 0; i < methods.length; ++i) {
            if (Modifier.isNative(methods[i].getModifiers())) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Returns a flat array of pairs: each even slot holds "name(params)return", and the following
     * odd slot holds the stub name. It covers only native methods declared by c itself and returns
     * null when there are none.
     */
    private static String[] getNativeMethods(Class c) {
        Method[] methods = c.getDeclaredMethods ();
        int count = nativeMethodCount(methods);
        if (count > 0) {
            String[] result = new String[2*count];
            int index = 0;
            for (int i = 0; i < methods.length; ++i) {
                if (Modifier.isNative(methods[i].getModifiers())) {
                    String mname = methods[i].getName() + "(";
                    Class[] parameters = methods[i].getParameterTypes();
                    for (int j = 0; j < parameters.length; ++j) {
                        mname += getTypeSignature(parameters[j]);
                    }
                    mname += ")";
                    result[index++] = mname + getTypeSignature(methods[i].getReturnType());
                    result[index++] = getJRIStubName(c, methods[i]);
                }
            }
            return result;
        } else {
            return null;
        }
    }
    
    private static Object newObject(Constructor cons, Object[] args, String origin, int contextId) throws Throwable {
        try {
            return LiveConnectPrivilegedActions.newObject(cons, args, origin, contextId);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            // Follows getCause to the deepest exception, so the caller gets the constructor's own
            // exception instead of its wrappers. The whole chain has already been printed.
            Throwable root = t;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            throw root;
        }
    }
    
    /**
     * Returns true once the call is dispatched, not when it completes. For a Plugin target the
     * call has already finished when this returns, because run() executes it inline.
     */
    private static boolean invoke(Object target, Method meth, Object[] args,
    JSObject resumer, String origin, int contextId) {
        try {
            InvocationThread it = new InvocationThread(target, meth, args, resumer, origin, contextId);
            // Plugin targets are invoked on the calling thread.
            if (target instanceof Plugin) {
                it.run();
            } else {
                it.start();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }
}

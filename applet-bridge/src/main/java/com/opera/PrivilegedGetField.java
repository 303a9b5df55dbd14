package com.opera;

import java.security.PrivilegedExceptionAction;

/**
 * Wrapper class for calling Field.get()
 * form within a doPrivileged() call.
 *
 */
class PrivilegedGetField implements PrivilegedExceptionAction
{
    java.lang.reflect.Field f;
    Object obj;

    /**
     * f and obj are used exactly as given; with a static field obj is ignored.
     */
    PrivilegedGetField(java.lang.reflect.Field f, Object obj)
    {
	this.f = f;
	this.obj = obj;
    }

    public Object run() throws Exception
    {
	return f.get(obj);
    }
}

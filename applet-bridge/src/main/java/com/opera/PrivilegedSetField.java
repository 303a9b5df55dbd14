package com.opera;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

/**
 * 
 * Wrapper class for calling Field.set()
 * form within a doPrivileged() call.
 *
 */
class PrivilegedSetField implements PrivilegedExceptionAction
{
    Field f;
    Object obj, val;
    
    /**
     * val must be assignable to the field's type, or Field.set throws inside run().
     */
    PrivilegedSetField(Field f, Object obj, Object val)
    {
	this.f = f;
	this.obj = obj;
	this.val = val;
    }

    public Object run() throws Exception
    {
	f.set(obj, val);
	return null;
    }
}

package com.opera;

import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

/**
 * 
 * Wrapper class for calling Constructor.newInstance
 * form within a doPrivileged() call.
 *
 */
class PrivilegedNewObject implements PrivilegedExceptionAction
{
    Constructor cons;
    Object[] params;
    
    /**
     * The params array is passed straight to Constructor.newInstance and must match the
     * constructor's signature.
     */
    PrivilegedNewObject(Constructor cons, Object[] params)
    {
	this.cons = cons;
	this.params = params;
    }

    public Object run() throws Exception
    {
	return cons.newInstance(params);
    }
}

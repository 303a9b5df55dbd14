/*
 * Lets Java code call methods, evaluate script text and read or write named members and indexed
 * slots on a script-engine object. Each request holds result_mutex and then this monitor. A native
 * start method begins the work; when it returns true, the thread waits until setResult stores the
 * value and notifies, and a stored JSException is then rethrown. getMember and getSlot build
 * script text for eval, while setMember and setSlot evaluate a setter function and call it.
 */
package netscape.javascript;

import com.opera.EcmaScriptObject;
import com.opera.PluginContext;

import java.applet.Applet;

public final class JSObject
{
	private EcmaScriptObject ecma_object;
	private Object 				 result;
	/**
	 * Stays held through wait, so a second request cannot start and overwrite result before the
	 * first caller has read it.
	 */
	private Object 				 result_mutex = new Object();

	private JSObject(int esobj, int esrt)
	{
		// The reference taken here is released in finalize; a null lookup makes the pointer
		// getters return 0.
		ecma_object = EcmaScriptObject.getObject(esobj, esrt);
		if (ecma_object != null)
			ecma_object.ref();
	}

	public Object call(String method_name, Object[] args) throws JSException
	{
		try
		{
			// Looked up before taking the locks, since getMember goes through eval, which takes
			// them itself.
			JSObject method = (JSObject)getMember(method_name);

			synchronized (result_mutex)
			{
				synchronized (this)
				{
					if (method != null)
					{
						if (startCall(method, args))
						{
							// wait releases only this monitor, letting setResult enter and notify,
							// while result_mutex stays held.
							wait();
							if (result instanceof JSException)
								throw (JSException)result;
						}
						else
							result = null;
						return result;
					}
					else
						throw new JSException("Method " + method_name + " not found.");
				}
			}
		}
		catch (java.lang.InterruptedException e)
		{
			// An interrupted wait gives null rather than an exception.
			return null;
		}
	}

	private native boolean startCall(JSObject method, Object[] args);

	public boolean equals(Object jsobj)
	{
		return (jsobj instanceof JSObject && (((JSObject)jsobj).ecma_object).equals(ecma_object));
	}

	public Object eval(String s) throws JSException
	{
		try
		{
			synchronized (result_mutex)
			{
				synchronized (this)
				{
					if (startEval(s))
					{
						wait();
						if (result instanceof JSException)
							throw (JSException)result;
					}
					else
						result = null;
					return result;
				}
			}
		}
		catch (java.lang.InterruptedException e)
		{
			return null;
		}
	}

	private native boolean startEval(String s);

	public static JSObject getWindow(Applet applet) throws JSException
	{
		// Only the parameter's presence is checked, not its value.
		if (applet.getParameter("mayscript") == null)
			throw new JSException("Applet not allowed to access javascript.");
		PluginContext context = (PluginContext)applet.getAppletContext();
		if (context != null)
		{
			int jswin = context.getJSWindow();
			int esrt = context.getESRuntime();

			// A zero handle for either the window or the runtime means no wrapper is built.
			if (jswin != 0 && esrt != 0)
				return new JSObject(jswin, esrt);
		}
		return null;
	}

	private String escapeSingleQuotes(String s)
	{
		StringBuffer escaped = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\')
				escaped.append("\\\\");
			else if (c == '\'')
				escaped.append("\\'");
			else if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029)
				escaped.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	public Object getMember(String s)
	{
		try
		{
			// Keeps the name inside the single-quoted literal, so a'b becomes this['a\'b'].
			s = escapeSingleQuotes(s);
			Object obj = eval("this['" + s + "'];");
			return obj;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private native boolean getMemberN(String s);

	public void setMember(String s, Object obj)
	{
		try
		{
			// The setter unwraps the name and value with valueOf and stores null for a falsy
			// value.
			JSObject setmem = (JSObject)eval("return function(member, val) { this[member.valueOf()] = val ? val.valueOf() : null; };");

			synchronized (result_mutex)
			{
				synchronized (this)
				{
					if (setmem != null && s != null)
						if (startCall(setmem, new Object[] { s, obj }))
							wait();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private native boolean setMemberN(String s, Object obj);

	public void removeMember(String s)
	{
		try
		{
			synchronized (result_mutex)
			{
				synchronized (this)
				{
					if (removeMemberN(s))
						wait();
				}
			}
		}
		catch (java.lang.InterruptedException e)
		{
		}
	}

	private native boolean removeMemberN(String s);

	public Object getSlot(int i)
	{
		try
		{
			// The index is inserted as a decimal number literal.
			Object obj = eval("this[" + i + "];");
			return obj;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private native boolean getSlotN(int i);

	public void setSlot(int i, Object obj)
	{
		try
		{
			JSObject setmem = (JSObject)eval("return function(member, val) { this[member.valueOf()] = val ? val.valueOf() : null; };");

			synchronized (result_mutex)
			{
				synchronized (this)
				{
					if (setmem != null)
						if (startCall(setmem, new Object[] { new Integer(i), obj }))
							wait();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private native boolean setSlotN(int i, Object obj);

	public String toString()
	{
		try
		{
			Object obj = eval("this.toString()");
			// A non-string result or a script exception both give null.
			if (obj != null && obj instanceof String)
				return (String)obj;
		}
		catch (JSException e)
		{
		}
		return null;
	}

	protected  void finalize()
	{
		try
		{
			if (ecma_object != null)
				ecma_object.unref();

			super.finalize();
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Completes a pending request by storing its value and waking the thread that waits in call,
	 * eval or the setters.
	 */
	private void setResult(Object o)
	{
		synchronized (this)
		{
			result = o;
			notify();
		}
	}

	/**
	 * call and eval rethrow this exception once they read it from result.
	 */
	private void setExceptionResult()
	{
		result = new JSException("JavaScript exception");
	}

	private int getESObjectPtr()
	{
		if (ecma_object != null)
			return ecma_object.getESObjectPtr();
		else
			return 0;
	}

	private int getESRuntimePtr()
	{
		if (ecma_object != null)
			return ecma_object.getESRuntimePtr();
		else
			return 0;
	}

}

package netscape.javascript;

import java.applet.Applet;

/**
 * The scripting bridge; concrete instances come from com.opera.JSObject.
 */
public abstract class JSObject {
  
  protected JSObject() { }

  /** Calls a JavaScript method. */
  public abstract Object call(String methodName, Object args[]) throws JSException;

  /** Evaluates a JavaScript expression. */
  public abstract Object eval(String s) throws JSException;

  /** Retrieves a named member of a JavaScript object. */
  public abstract Object getMember(String name);

  /** Sets a named member of a JavaScript object. */
  public abstract void setMember(String name, Object value);

  /** Removes a named member of a JavaScript object. */
  public abstract void removeMember(String name);

  /** Retrieves an indexed member of a JavaScript object. */
  public abstract Object getSlot(int index);

  /** Sets an indexed member of a JavaScript object. */
  public abstract void setSlot(int index, Object value);

  /** Retrieves the JSObject for a Java applet's window. */
  public static JSObject getWindow(Applet applet) throws JSException {
		// Lookup is passed on to com.opera.JSObject, which may throw JSException when no window is
		// available.
		return com.opera.JSObject.getWindow(applet);		
  }
}

package com.opera;

import java.applet.Applet;

import netscape.javascript.JSException;

/**
 * An instance of this class represents a javascript object.  It can
 * be used to call member functions, access members, etc.
 * An <code>JSObject</code> actually represents an EcmaScript object
 * inside Opera.<br>
 * All methods of this class that reads or set data will go via Opera
 * even if they operates on a JSObject which actually represents a
 * java type object. This has the effect that all operations performed
 * with a JSObject will always happen in the <i>main thread</i> of the
 * Opera application.
 */
public final class JSObject extends netscape.javascript.JSObject {

  // Holds one EcmaScriptObject -- the one this object represents.
  private EcmaScriptObject ecmaObject;

  private EcmaScriptObject jsWindow;

  /**
   * This constructor should ONLY be called from native code.
   * @param esObject pointer to the ecmascript object.
   * @param jsWindow pointer to the jswindow object.
   */
  private JSObject(int esObject, int jsWindow) {
    this.ecmaObject = EcmaScriptObject.getObject(esObject);
    this.jsWindow = EcmaScriptObject.getObject(jsWindow);
    if (this.ecmaObject != null) {
      ecmaObject.ref();
    }
    if (this.jsWindow != null) {
      this.jsWindow.ref();
    }
  }

  /**
   * Call a JavaScript method.  The call is dispatched into the main
   * thread of Opera.<br />
   * Normal exit will cause a return from <code>call</code>, while an
   * exception will be thrown by <code>call</code>.
   * @param name name of JavaScript method to call.
   * @param args arguments to JavaScript method.
   * @return the result of the JavaScript method, or <code>null</code>.
   * @exception JSException A JavaScript exception occured.
   */
  public Object call(String name, Object[] args) throws JSException {
    try {
      if (name == null) {
        throw new JSException ("No method name specified.");
      }
      JSResultObject rc = new JSResultObject();
      synchronized (rc) {
        if (startCall(rc, name, args, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
          if (rc.resultIsException) {
            throw (JSException) rc.result;
          } else {
            return rc.result;
          }
        }
      }
    } catch (InterruptedException e) {
      // no result came: the interrupt is kept and the caller gets a JSException
      Thread.currentThread().interrupt();
      throw new JSException(e.toString());
    }
    return null;
  }

  private native boolean startCall(JSResultObject rc, String name, Object[] args, boolean mainThread);

  /**
   * Return true if the passed JSObject refers to the same JavaSciript object.
   */
  public boolean equals(Object jso) {
    if (jso instanceof JSObject) {
      JSObject jsObject = (JSObject) jso;
      if (jsObject.ecmaObject != null && jsObject.ecmaObject.equals(ecmaObject)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Equal JSObjects refer to the same JavaScript object, and so have the same hash code.
   */
  public int hashCode() {
    return (ecmaObject != null ? ecmaObject.hashCode() : 0);
  }

  /**
   * Evaluate the string as JavaScript with this object as the default
   * scope object (inside with (this) { evaluate string })
   * @param string JavaScript to evaluate
   * @exception JSException A JavaScript exception occured.
   */
  public Object eval(String string) throws JSException {
    try {
      JSResultObject rc = new JSResultObject();
      synchronized (rc) {
        if (startEval(rc, string, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
          if (rc.resultIsException) {
            throw (JSException) rc.result;
          } else {
            return rc.result;
          }
        }
      }
    } catch (InterruptedException e) {
      // no result came: the interrupt is kept and the caller gets a JSException
      Thread.currentThread().interrupt();
      throw new JSException(e.toString());
    }
    return null;
  }

  private native boolean startEval(JSResultObject rc, String string, boolean mainThread);

  /**
   * Return a <code>netscape.javascript.JSObject</code> that
   * refers to the EcmaScript global object.
   * @param applet The applet to which WE wants the Window
   * @return the JSObject or <code>null</code> if the applet has no
   * applet context.
   * @exception JSException if WE doesn't have the right the access
   * javascript.
   */
  public static netscape.javascript.JSObject getWindow(Applet applet) throws JSException {
    if (applet.getParameter("mayscript") == null) {
      throw new JSException("Applet not allowed to access javascript.");
    }
    AppletContext appContext = AppletContextManager.appletToAppletContext(applet);
    netscape.javascript.JSObject result = null;
    if (appContext != null) {
      result = appContext.getJSWindow();
    }
    return result;
  }

  /**
   * Get a JavaScript property of the object.  The property access
   * will happen in the main thread of Opera.
   * @param name A property name.
   * @return The resulting property value.
   */
  public Object getMember(String name) {
    try {
      JSResultObject rc = new JSResultObject();
      synchronized (rc) {
        if (getMemberN(rc, name, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
          if (!rc.resultIsException) {
            return rc.result;
          }
        }
      }
    } catch (Exception e) {
    }
    return null;
  }
  
  private native boolean getMemberN(JSResultObject rc, String name, boolean mainThread);

  /**
   * Set a JavaScript property on the object.  The property set will
   * happen in the main thread of Opera.
   * @param name A property name.
   * @param value The new value to set.
   */
  public void setMember(String name, Object value) {
    try {
      JSResultObject rc = new JSResultObject();
      synchronized(rc) {
        if (setMemberN(rc, name, value, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
        }
      }
    }
    catch (Exception e) {}
  }

  private native boolean setMemberN(JSResultObject rc, String name, Object value, boolean mainThread);

  /**
   * Remove a JavaScript property from an object.  This causes the
   * object to go back to the properties inherited from it's prototype.
   * The property removal will happen in the main thread of Opera.
   * @param name A property name.
   */
  public void removeMember(String name) {
    try {
      JSResultObject rc = new JSResultObject();
      synchronized(rc) {
        if (removeMemberN(rc, name, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
        }
      }
    }
    catch (InterruptedException e) {}
  }

  private native boolean removeMemberN(JSResultObject rc, String name, boolean mainThread);

  /**
   * Get a indexed property of the object.  The property access
   * will happen in the main thread of Opera.
   * @param index Index to retrieve.
   * @return The resulting property value.
   */
  public Object getSlot(int index) {
    try {
      JSResultObject rc = new JSResultObject();
      synchronized (rc) {
        if (getSlotN(rc, index, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
          if (!rc.resultIsException) {
            return rc.result;
          }
        }
      }
    } catch (Exception e) {
    }
    return null;
  }
 
  private native boolean getSlotN(JSResultObject rc, int index, boolean mainThread);

  /**
   * Set a indexed property  of the object.  The property will
   * happen in the main thread of Opera.
   * @param index index to modify.
   * @param value The new value to set.
   */
  public void setSlot(int index, Object value) {
    try {
      JSResultObject rc = new JSResultObject();
      synchronized(rc) {
        if (setSlotN(rc, index, value, AppletManager.getInstance().isInMainThread())) {
          rc.wait();
        }
      }
    }
    catch (Exception e) {}
  }

  private native boolean setSlotN(JSResultObject rc, int index, Object value, boolean mainThread);

  /**
   * Evaluate JavaScript function toString()
   */
  public String toString () {
    try {
      Object rv = eval ("this.toString()");
      if (rv==null || !(rv instanceof String)) {
        return null;
      }
      return (String) rv;
    } catch (JSException e) {
      return null;
    }
  }

  protected void finalize() {
    try {
      if (ecmaObject!=null) {
        ecmaObject.unref();
      }
      if (jsWindow!=null) {
        jsWindow.unref();
      }
      super.finalize();
    }
    catch (Throwable e) {}
  }

  private int getESObjectPtr() {
    return (ecmaObject!=null ? ecmaObject.getESObjectPtr() : 0);
  }

  private int getJSWindowPtr() {
    return (jsWindow!=null ? jsWindow.getESObjectPtr() : 0);
  }
}

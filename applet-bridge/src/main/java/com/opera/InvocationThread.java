package com.opera;

import java.lang.reflect.Method;

/**
* Javascript asked for a Java object, but it might not have the right to call
* the method it wants. So an instance of this class is run in a loader group
*/
class InvocationThread extends Thread {
  private Object object;
  private Method method;
  private Object parameters[];
  private JSObject resumer;
  private String origin;
  private int docptr;

  InvocationThread(Object object,
                   Method method,
                   Object parameters[],
                   JSObject resumer,
                   String origin,
                   int docptr) {
    this.object = object;
    this.method = method;
    this.parameters = parameters;
    this.resumer = resumer;
    this.origin = origin;
    this.docptr = docptr;
  }

  /**
   * Any Exception from the call is printed to stderr and then sent back as the result with the
   * exception flag set, instead of ending the thread silently.
   */
  public void run() {
    try {
      setInvocationResult(LiveConnectPrivilegedActions.invoke(object, method, parameters, origin, docptr),
                          resumer, false);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      setInvocationResult(e,resumer,true);
    }
  }

  private native void setInvocationResult(Object result, JSObject resumer, boolean exception);
}

package com.opera;

import netscape.javascript.JSException;

/**
 * AN instance of this class is used by JSObject to communicate the
 * result of a native operation back to the Java thread.
 */
final class JSResultObject {
 
  boolean resultIsException;
  Object result;

  JSResultObject() {
    resultIsException = false;
  }

  /**
   * Both fields are written and notify is issued under the same lock, so a waiting thread sees
   * them set together.
   */
  private void setResult(Object result) {
    synchronized (this) {
      this.resultIsException = false;
      this.result = result;
      notify();
    }
  }

  private void setExceptionResult(Object result) {
    synchronized (this) {
      this.resultIsException = true;
      this.result = new JSException(result);
      notify();
    }
  }
}

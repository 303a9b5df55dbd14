/*
 * Runs a privileged action under a supplied access-control context and keeps either its return
 * value or the caught exception in one result field; check isException before using getResult,
 * which stays null until run completes.
 */
package com.opera;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

class PrivilegedThread implements Runnable {
  private PrivilegedExceptionAction action;
  private AccessControlContext context;
  private Object result;
  private boolean isException;
  
  PrivilegedThread(PrivilegedExceptionAction action, AccessControlContext context) {
    isException = false;
    this.action = action;
    this.context = context;
  }
  
  boolean isException() {
    return isException;
  }
  
  Object getResult() {
    return result;
  }

  public void run() {
    try {
      result = AccessController.doPrivileged(action, context);
    } catch (Exception e) {
      // Checked exceptions from the action arrive wrapped in PrivilegedActionException, while
      // unchecked ones are caught as thrown.
      isException = true;
      result = e;
    }        
  }
  
}

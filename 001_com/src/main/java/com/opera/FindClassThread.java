package com.opera;

/**
* Calls a privileged action to find a class for a specific AppletContext object.
*/
class FindClassThread extends Thread {

  private JSObject resumer;
  private String name;
  private String origin;
  private int docPtr;

  FindClassThread(String name, JSObject resumer, String origin, int docPtr) {
    this.name = name;
    this.resumer = resumer;
    this.origin = origin;
    this.docPtr = docPtr;
  }

  public void run() {
    try {
      // convert a slash-separated class name to the dotted form
      setFindClassResult(LiveConnectPrivilegedActions.findClass(name.replace('/','.'), origin, docPtr),
             resumer);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      setFindClassResult(null,resumer);
    }
  }

  private native void setFindClassResult(Class clazz, JSObject resumer);
}

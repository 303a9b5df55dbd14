package com.opera;

/**
* Calls a privileged action to find a class for a specific AppletContext object.
*/
class FindClassThread extends Thread {

  private JSObject resumer;
  private String name;
  private String origin;
  private int docPtr;
  private ClassLoader loader;
  Object syncObject = new Object();
  Class found_class;

  FindClassThread(ThreadGroup group, ClassLoader loader, String name) {
    super(group, "FindClassThread");
    this.loader = loader;
    this.name = name;
  }

  FindClassThread(String name, JSObject resumer, String origin, int docPtr) {
    this.name = name;
    this.resumer = resumer;
    this.origin = origin;
    this.docPtr = docPtr;
  }

  public void run() {
    if (loader != null) {
      // load through the given loader and hand the class to the thread waiting on syncObject
      synchronized (syncObject) {
        try {
          found_class = loader.loadClass(name);
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
        syncObject.notifyAll();
      }
      return;
    }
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

/*
 * Keeps one wrapper per native EcmaScript object pointer in a shared static table, with a
 * reference count. When the count falls to zero, the wrapper leaves the table and unProtect is
 * called with its pointer.
 */
package com.opera;

import java.util.Enumeration;
import java.util.Hashtable;

class EcmaScriptObject {
  private int refCount = 0;

  private int esObject;

  // all available ecmascript objects
  private static Hashtable allObjects = new Hashtable();


  static EcmaScriptObject getObject(int esObject) {
    EcmaScriptObject esObj =
      (EcmaScriptObject) allObjects.get(new Integer(esObject));
    if (esObj == null) {
      // no object in the table - create a new
      esObj = new EcmaScriptObject(esObject);
      allObjects.put(new Integer(esObject),esObj);
    }
    else {
      // A pointer that is already in the table reuses its wrapper and passes that wrapper's
      // current pointer to unProtect.
      esObj.unProtect(esObj.getESObjectPtr());
    }
    return esObj;
  }

  private static int[] cleanAllReferences() {
    int ptrs[];
    int ix;

    int sz = allObjects.size();
    if (sz == 0) {
      return null;
    }

    ptrs = new int[sz];
    Enumeration elements = allObjects.elements();
    ix = 0;
    while (elements.hasMoreElements()) {
      EcmaScriptObject obj = (EcmaScriptObject) elements.nextElement();
      // Zeroes each wrapper's pointer, so a later unref skips both removal and unProtect; the
      // table itself is not cleared here.
      ptrs[ix++] = obj.removeESObject();
    }
    return ptrs;
  }

  private EcmaScriptObject(int esObject) {
    this.esObject = esObject;
  }

  private int removeESObject() {
    int esObject = this.esObject;
    this.esObject=0;
    return esObject;
  }

  void ref() {
    refCount++;
  }

  void unref() {
    if (--refCount <= 0) {
      if (esObject != 0) {

        allObjects.remove(new Integer(esObject));
        unProtect(esObject);
      }
    }
  }

  private native void unProtect(int esObject);

  int getESObjectPtr() {
    return esObject;
  }
}

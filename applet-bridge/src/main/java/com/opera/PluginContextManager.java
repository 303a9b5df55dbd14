/*
 * Maps native document pointers to PluginContext objects. It creates a context on the first
 * request for a pointer and removes it when its reference count drops to zero or its document is
 * deleted, with all map access synchronized on the map. It also recovers a PluginContext from an
 * applet, either from its applet context or through a reflective helper.
 */
package com.opera;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Keeps one PluginContext per document pointer.
 */
public class PluginContextManager {
  private static Hashtable contexts = new Hashtable();

  static PluginContext getContext(int docptr) {

    PluginContext ret;
    synchronized (contexts) {
      ret = (PluginContext) contexts.get(new Integer(docptr));

      if (ret == null) {
        ret = new PluginContext(docptr);
        contexts.put(new Integer(docptr), ret);
      } else {
        ret.setDocumentPtr(docptr);
      }
    }
    return ret;
  }

  static void deleteContext(PluginContext ctx) {
    synchronized (contexts) {
      ctx.cleanup();
      // Removal uses the context's current document_ptr, not necessarily the key it was stored
      // under.
      contexts.remove(new Integer(ctx.document_ptr));
    }
  }

  static void deleteDocument(int doc) {
    synchronized (contexts) {
      PluginContext ctx = (PluginContext) contexts.get(new Integer(doc));
      if (ctx != null) {
        // Order matters: deleteContext removes the entry by document_ptr first, and only
        // afterwards does documentDeleted set that pointer to zero.
        deleteContext(ctx);
        ctx.documentDeleted();
      }
    }
  }

  private static Method getPluginContext;
    
  public static PluginContext appletToPluginContext(Applet applet) {
    try {
      // The cast fails when the applet's context is another implementation. The fallback then
      // calls a static getPluginContext(Applet) found by reflection and cached in the field; any
      // failure there yields null.
      return (com.opera.PluginContext) applet.getAppletContext();
    }catch (Exception e) {
      try {
        if (getPluginContext == null) {
          try {
            Class[] sargs = {Class.forName("java.applet.Applet")};
            getPluginContext = Class.forName("com.opera.MacUtil").getDeclaredMethod("getPluginContext", sargs);
          }catch(Exception f) {
            f.printStackTrace(System.err);
          }
        }
        Object[] args = {applet};
        return (com.opera.PluginContext) getPluginContext.invoke(null, args);
      }catch (Exception ee) {
        //This isn't a mac-applet so we can't get the plugincontext from it
      }
    }
    return null;
  }
}

/*
 * Serves as the applet context for every applet panel belonging to one browser document, which is
 * identified by a native document pointer. newPanel registers panels in a shared set and
 * destroyPanel removes them, while getApplet and getApplets walk that set under its lock. Audio
 * clips and images pass through per-context caches that are switched on by static flags read from
 * system properties in init, so init has to run before clips or images are requested. Navigation,
 * status text and load completion go to native methods. The context's lifetime follows the
 * incRefMac/decRefMac count kept with PluginContextManager.
 */
package com.opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PluginContext implements AppletContext {

  /**
   * Live panels of this document; every access is synchronized on the set itself.
   */
  private HashSet panels = new HashSet();
  private Hashtable audioCache = new Hashtable();
  private Hashtable imageCache = new Hashtable();
  /**
   * Static, so it is shared by all contexts and serializes native navigation calls from different
   * documents.
   */
  protected static Object opera_mutex = new Object();
  protected int document_ptr = 0;
  /**
   * Holds the last nonzero document pointer after documentDeleted clears document_ptr, so a late
   * load-finished notice can still be delivered.
   */
  protected int lf_document_ptr = 0;
  /**
   * Loader of the first caller of setClassLoader; getImage reads code-base resources through it.
   */
  private PluginClassLoader loader = null;
  /**
   * Created lazily and grabbed by getLCClassLoader, then released and cleared by documentDeleted.
   */
  private PluginClassLoader lcClassLoader = null;
  private static boolean useImageCache;
  private static boolean useAudioCache;

  protected PluginContext(int docptr) {
    document_ptr = docptr;
  }

  /**
   * Matching ignores case on both sides, so an applet whose name parameter is "Clock" is found by
   * "clock". With several matches, the one returned depends on the set's iteration order.
   */
  public Applet getApplet(String name) {
    name = name.toLowerCase();
    Iterator it;

    // the walk holds the lock too, as newPanel and destroyPanel change the set on other threads
    synchronized (panels) {
      it = panels.iterator();

      while (it.hasNext()) {
        PluginPanel pp = (PluginPanel) it.next();
        String nm = pp.getParameter("name");
        if (nm != null) nm = nm.toLowerCase();
        if (name.equals(nm))
          return pp.getApplet();
      }
    }

    return null;
  }

  /**
   * The applets are copied under the lock, so callers can enumerate the result without holding it.
   */
  public Enumeration getApplets() {
    Vector v = new Vector();
    Iterator it;

    synchronized (panels) {
      it = panels.iterator();

      while (it.hasNext()) {
        v.addElement(((PluginPanel) it.next()).getApplet());
      }
    }

    return v.elements();
  }

  /**
   * Fully qualified class with a public constructor taking a URL; init sets it from a system
   * property.
   */
  private static String clipImplName;
  
  public AudioClip getAudioClip(final URL urlKey) {
    // Runs before the cache lookup, so a caller without connect permission gets a
    // SecurityException even for a clip that is already cached.
    checkConnect(urlKey);

    synchronized (audioCache) { // protect the cache

      // check the cache first, if the flag set
      AudioClip returnClip = null;
      if(useAudioCache)
        returnClip = (AudioClip) audioCache.get(urlKey);
      if (returnClip != null) {
        return returnClip; // found!
      }

      // we have to create new clip
        
      Object ac = AccessController.doPrivileged(new PrivilegedAction() {
          public Object run() {
            try {
              // The clip is built by reflection inside a privileged block. Any failure is printed
              // and yields a null clip that is not cached.
              Class clazz = Class.forName(clipImplName);
              Class urlClass = Class.forName("java.net.URL");
              Class[] constrArgClasses = { urlClass };
              Constructor constructor = clazz.getConstructor(constrArgClasses);
              Object[] constrArgs = { urlKey };
              Object ac = constructor.newInstance(constrArgs);
              // put new clip in the cache, if the flag is set
              if(useAudioCache)
                audioCache.put(urlKey, ac);
              return ac;              
            } catch (Exception e) {
              e.printStackTrace(System.err);
              return null;
            }
          }
        });
      
      return (AudioClip) ac;
    }
  }

  /**
   * Creates new Image from specified URL.
   */
  public Image getImage(URL urlKey) {
    
    // The whole lookup and load runs under the cache lock, so with caching on, two threads asking
    // for one URL load it only once.
    synchronized (imageCache) {

      // check the cache first, if the flag set
      Image i = null;
      if(useImageCache)
        i = (Image)imageCache.get(urlKey);
      if (i != null) {
        return i; // found!
      }
    
      try {
        // URLs under the loader's code base are read as resources through the loader instead of
        // being fetched by URL. Any exception in this block falls through to the plain toolkit
        // load below.
        String codeBase = loader.getCodeBase().toString();
        String url = urlKey.toString();

        if (url.indexOf(codeBase) == 0) {
          String shortName;

          if (url.charAt(codeBase.length()) == '/')
            shortName = url.substring(codeBase.length() + 1);
          else
            shortName = url.substring(codeBase.length());

          InputStream in = loader.getResourceAsStream(shortName);
          if (in != null) {
            BufferedInputStream bin = new BufferedInputStream(in);

            ByteArrayOutputStream barr = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int done;

            // closed also when a read fails
            try {
              while ((done = bin.read(buf, 0, buf.length)) != -1) {
                barr.write(buf, 0, done);
              }
            } finally {
              bin.close();
            }
            buf = barr.toByteArray();

            // An image built from resource bytes is returned without entering the cache; an empty
            // resource falls through to loading by URL.
            if (buf != null && buf.length > 0) {
              return Toolkit.getDefaultToolkit().createImage(buf);
            }            
          }
        }
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      // Only an image loaded by URL is cached, and only when the flag is on.
      i = Toolkit.getDefaultToolkit().createImage(urlKey);
      
      // check the flag before adding new image to the cache
      if(useImageCache)
        imageCache.put(urlKey, i);
      return i;
    }
  }

  public void showDocument(URL url) {    
    showDocument(url, "_top");
  }

  public void showDocument(URL url, String target) {
    // Holds the global mutex while entering native code, so navigation requests from all contexts
    // run one at a time.
    synchronized (opera_mutex) {
      showDocument(url.toString(), target);
    }
  }

  private native void showDocument(String url, String target);

  public native void showStatus(String status);

  /**
   * The stream methods keep nothing: setStream discards its input, and getStream and getStreamKeys
   * return null.
   */
  public void setStream(String key, InputStream stream) throws IOException {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator getStreamKeys() {
    return null;
  }

  /**
   * Thread that ran init; isInMainThread compares the current thread against it.
   */
  private static Thread mainThread;
  
  static boolean isInMainThread() {
    return Thread.currentThread() == mainThread;
  }
  
  static void init(String [] params) throws SecurityException {
    mainThread = Thread.currentThread();
    
    // If we have JDK 1.1 then register transformer
      try {
          // These classes are optional. If they are absent, the Throwable is swallowed and startup
          // continues.
          Class.forName("sun.plugin.security.JDK11ClassFileTransformer").getMethod("init", (Class[]) null).invoke(null, (Object[]) null);
          Class.forName("sun.plugin.security.Broken11ClassFixer");
      } catch (Throwable e2) {}
      // params holds alternating key/value entries that are copied into system properties. With
      // five entries, only the first two pairs are set and the last entry is ignored.
      for (int i = 0; i < params.length / 2; ++i) {
        String key = params[2 * i];
        String value = params[2 * i + 1];

        System.setProperty(key, value);
      }

        // A new security manager is installed and then asked for AllPermission, so init fails with
        // a SecurityException unless the policy grants this code every permission.
        System.setSecurityManager(new SecurityManager());

        SecurityManager sm = System.getSecurityManager();
        
        if (sm != null) {
            Permission allPermission = new AllPermission();
            sm.checkPermission(allPermission);
        }

        // URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so a second
        // init with this property "true" fails here.
        if(System.getProperty("browser.opera.useStreamHandler").equals("true"))
            URL.setURLStreamHandlerFactory(new com.opera.StreamHandlerFactory());

        // Both caches default to enabled; any value other than "true" (case ignored) disables
        // them.
        String s = System.getProperty("browser.opera.useImageCache", "true");
        useImageCache = Boolean.valueOf(s).booleanValue();
        System.out.println("Image cache " + (useImageCache ? "enabled" : "disabled"));

        s = System.getProperty("browser.opera.useAudioCache", "true");
        useAudioCache = Boolean.valueOf(s).booleanValue();
        System.out.println("Audio cache: " + (useAudioCache ? "enabled" : "disabled"));

        // A non-numeric cache size is ignored, and PluginPanel keeps its current setting.
        try {
          PluginPanel.setClassLoaderCacheSize(
                                              Integer.parseInt(System.getProperty("browser.opera.classLoaderCacheSize","10")));
        } catch (NumberFormatException e) {
        }

        clipImplName = System.getProperty("browser.opera.audioClipClassName");
    }

  /**
   * attn/attv are tag attributes and par/val applet parameters, each pair of arrays matched by
   * index. Names are lowercased and the first duplicate wins, so "Name=a" followed by "NAME=b"
   * keeps "a". Any failure, including a malformed base, is printed and returns null without
   * registering a panel.
   */
  PluginPanel newPanel(String[] attn, String[] attv, String[] par, String[] val, 
                       String base, int inlineElement, boolean suppressExternal) {
    try {
      // Convert "file://localhost/..." to "file:///..."
      if (base.startsWith("file://localhost/")) {
        base = "file://" + base.substring(16);
      }
            
      Hashtable params = new Hashtable();
      for (int i = 0; i < par.length; ++i) {
        if (!params.containsKey(par[i].toLowerCase())) {
          params.put(par[i].toLowerCase(), val[i]);
        }
      }

      Hashtable tags = new Hashtable();
      for (int i = 0; i < attn.length; ++i)
        if (!tags.containsKey(attn[i].toLowerCase())) {
          tags.put(attn[i].toLowerCase(), attv[i]);
        }
            
      PluginPanel np = new PluginPanel(this, tags, params, new URL(base), inlineElement, suppressExternal);

      synchronized (panels) {
        panels.add(np);
      }

      return np;
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }

    return null;
  }

  void destroyPanel(PluginPanel pp) {
    try {
      if (pp != null) {
        // The parent is cast to Frame; its children are removed before it is disposed, and only
        // then is the applet destroyed.
        Frame parent = (Frame) pp.getParent();
        if (parent != null) {
          parent.removeAll();
          parent.dispose();
        }
        pp.destroyApplet();

        // The panel is removed from the set only after its frame is disposed and its applet
        // destroyed, under the lock that guards the set.
        synchronized (panels) {
          panels.remove(pp);
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  native int getJSWindow();

  native int getESRuntime();

  /**
   * Checks the permission reported by the URL's connection. It falls back to a host/port connect
   * check when the connection reports none or cannot be opened. A denial propagates as a
   * SecurityException.
   */
  private static void checkConnect(URL url) {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      try {
        Permission permission = url.openConnection().getPermission();
        if (permission != null)
          sm.checkPermission(permission);
        else
          sm.checkConnect(url.getHost(), url.getPort());
      } catch (java.io.IOException e) {
        sm.checkConnect(url.getHost(), url.getPort());
      }
    }
  }

  /**
   * The first loader wins; later calls are ignored until cleanup clears the field.
   */
  protected void setClassLoader(PluginClassLoader loader) {
    if (this.loader == null) {
      this.loader = loader;
    }
  }

  protected void cleanup() {
    if (loader != null) {
      loader.getThreadGroup();

      loader = null;
    }
  }

  int getDocumentPtr() {
    return document_ptr;
  }

  /**
   * Copies the pointer to lf_document_ptr before zeroing it, so setLoadingFinished keeps working,
   * and releases the grabbed loader.
   */
  void documentDeleted() {
    lf_document_ptr = document_ptr;
    document_ptr = 0;
    if (lcClassLoader != null){
        lcClassLoader.release();
        lcClassLoader = null;
    }
  }

  protected void setDocumentPtr(int docptr) {
    document_ptr = docptr;
  }

  protected void setLoadingFinished(int inlineElement) {
    // use the last known document pointer once the document has been deleted
    if ((document_ptr != 0 || lf_document_ptr != 0) && (inlineElement != 0)) {
      // With document_ptr 0 and lf_document_ptr 42, the notice goes to 42. Nothing is sent when
      // both pointers are zero or when inlineElement is zero.
      nativeSetLoadingFinished(document_ptr == 0 ? lf_document_ptr : document_ptr, inlineElement);
    }
  }

  private native void nativeSetLoadingFinished(int docptr, int inlineElement);

  /**
   * Reference count; the context is deleted when it drops to zero.
   */
  private int refMac = 0;

  void incRefMac() {
    refMac++;
  }

  /**
   * Only a count that reaches exactly zero removes the context from the manager; further
   * decrements below zero never do.
   */
  void decRefMac() {
    if (--refMac == 0) {
      PluginContextManager.deleteContext(this);
    }
  }

  /**
   * Built once with the code base as both URLs and grabbed, so it stays held until documentDeleted
   * releases it. On failure the exception is printed and whatever the field holds is returned.
   */
  PluginClassLoader getLCClassLoader(URL codeBase) {
    try{
        if( lcClassLoader == null){
            lcClassLoader = PluginPanel.getClassLoader(codeBase, codeBase, null);
            lcClassLoader.grab();
        }
    }catch(Exception e){
        e.printStackTrace(System.err);
    }
    return lcClassLoader;
  }
    
}

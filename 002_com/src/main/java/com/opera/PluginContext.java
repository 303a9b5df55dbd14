/*
 * Acts as the AppletContext for one document, identified by a native document pointer, and tracks
 * the PluginPanels created in it. newPanel builds panels from lower-cased parameter maps and adds
 * them to a shared set. destroyPanel removes panels, and when the set becomes empty it asks
 * PluginContextManager to delete this context. Audio clips and images are cached per URL, and
 * images under the loader's code base are read from the loader first, so setClassLoader should
 * come before getImage. Static init sets system properties from its parameters and reads the clip
 * class name that getAudioClip needs.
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
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.AllPermission;
import java.security.Permission;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PluginContext implements AppletContext {

    /**
     * Read from a system property in init; getAudioClip builds it reflectively through a
     * constructor that takes a URL.
     */
    private static String clipImplName;
    /**
     * Shared by all contexts and held around the native showDocument call.
     */
    protected static Object opera_mutex = new Object();

    /**
     * Panels of this document; every access locks the set itself.
     */
    private HashSet panels = new HashSet();
    private Hashtable audioCache = new Hashtable();
    private Hashtable imageCache = new Hashtable();
    /**
     * Zero means no live document (see documentDeleted); setLoadingFinished depends on this.
     */
    protected int document_ptr = 0;

    // Last document pointer, kept after the document has been deleted (see documentDeleted)
    protected int lf_document_ptr = 0;

    /**
     * First loader passed to setClassLoader; getImage uses its code base and resources.
     */
    private PluginClassLoader loader = null;

    protected PluginContext(int document_ptr) {
        this.document_ptr = document_ptr;
    }

    /**
     * Compares the panel's name parameter ignoring case. A panel with no name never matches, and
     * when two panels share a name, whichever the HashSet yields first is returned.
     */
    public Applet getApplet(String s) {
        String lowerName = s.toLowerCase();
        Iterator iterator;
        // The walk holds the lock too, so newPanel and destroyPanel cannot change the set under it.
        synchronized (panels) {
            iterator = panels.iterator();
            while (iterator.hasNext()) {
                PluginPanel panel = (PluginPanel) iterator.next();
                String panelName = panel.getParameter("name");
                if (panelName != null) {
                    panelName = panelName.toLowerCase();
                }
                if (lowerName.equals(panelName)) {
                    return panel.getApplet();
                }
            }
        }
        return null;
    }

    public Enumeration getApplets() {
        // The Vector is filled under the lock, so the returned enumeration is a snapshot that
        // later panel changes do not affect.
        Vector vector = new Vector();
        Iterator iterator;
        synchronized (panels) {
            iterator = panels.iterator();
            while (iterator.hasNext()) {
                PluginPanel panel = (PluginPanel) iterator.next();
                vector.addElement(panel.getApplet());
            }
        }
        return vector.elements();
    }

    public AudioClip getAudioClip(URL url) {
        // Throws SecurityException before any cache lookup when the caller may not connect, so
        // even a cached clip is not returned without the check.
        checkConnect(url);

        synchronized (audioCache) {
            AudioClip audioclip = (AudioClip) audioCache.get(url);
            if (audioclip == null) {
                try {
                    // Any failure in the reflective lookup or construction prints a trace, caches
                    // nothing and returns null, so the next call for the URL tries again.
                    Class class1 = Class.forName(clipImplName);
                    Class aclass[] = {
                        Class.forName("java.net.URL")
                    };
                    Object aobj[] = {
                        url
                    };
                    Constructor constructor = class1.getConstructor(aclass);
                    audioclip = (AudioClip) constructor.newInstance(aobj);
                    audioCache.put(url, audioclip);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
            return audioclip;
        }
    }

    public Image getImage(URL url) {
        synchronized (imageCache) {
            Image image = (Image) imageCache.get(url);
            if (image == null) {
                //Check if this URL points to a file in our jar package
                try {
                    String codebase = loader.getCodeBase().toString();
                    String tempurl = url.toString();
                    // Only URLs whose text starts with the code base text are tried against the
                    // loader.
                    if (tempurl.indexOf(codebase) == 0) {
                        //If the URL is a direct link to a file within the jar filename
                        //we extract that filename
                        String imagename = "";
                        if (tempurl.charAt(codebase.length()) == '/') {
                            imagename = tempurl.substring(codebase.length() + 1);
                        } else {
                            imagename = tempurl.substring(codebase.length());
                        }
                        //now we can extract the image we were looking for
                        InputStream in = loader.getResourceAsStream(imagename);
                        if (in != null) {
                            BufferedInputStream bufin = new BufferedInputStream(in);
                            ByteArrayOutputStream bufout = new ByteArrayOutputStream();
                            // Copies the resource into memory in 8 KB chunks.
                            byte buffer[] = new byte[8192];
                            int read = 0;
                            // closed also when a read fails
                            try {
                                while ((read = bufin.read(buffer, 0, buffer.length)) != -1) {
                                    bufout.write(buffer, 0, read);
                                }
                            } finally {
                                bufin.close();
                            }
                            byte[] imagedata = bufout.toByteArray();
                            if (imagedata != null && imagedata.length > 0) {
                                // An image built from the resource bytes is returned without going
                                // into imageCache, so each call reads the resource again; an empty
                                // resource falls through to loading by URL.
                                return Toolkit.getDefaultToolkit().createImage(imagedata);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
                // Reached when the URL is outside the code base, the resource is missing or empty,
                // or reading failed; this Toolkit image is cached under the URL.
                image = Toolkit.getDefaultToolkit().createImage(url);
                imageCache.put(url, image);
            }
            return image;
        }
    }

    public void showDocument(URL url) {
        // "_top" targets the whole window rather than a frame.
        showDocument(url, "_top");
    }

    public void showDocument(URL url, String target) {
        synchronized(opera_mutex) {
            showDocument(url.toString(), target);
        }
    }

    private native void showDocument(String url, String target);
    public native void showStatus(String s);

    /**
     * No streams are kept: setStream discards its input and both getters return null.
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
     * Takes name/value pairs in one array: params[0] names a system property, params[1] is its
     * value, and so on.
     */
    public static void init(String[] params) throws SecurityException {

        try {
            // initialise the plug-in class file transformer when it is available
            Class stransformClass = Class.forName("sun.plugin.security.JDK11ClassFileTransformer");
            Method init = stransformClass.getMethod("init", null);
            init.invoke(null, null);
        } catch (Throwable t) {
        }

        // With 5 entries, 5 / 2 = 2 pairs are set and params[4] is ignored.
        for (int i = 0; i < params.length / 2; i++) {
            System.setProperty(params[i * 2], params[i * 2 + 1]);
        }

        // From here on, getAudioClip's connect check and the loader's permission collections are
        // enforced.
        System.setSecurityManager(new SecurityManager());

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // Throws SecurityException, which init declares, if any code on the calling stack
            // lacks AllPermission.
            sm.checkPermission(new AllPermission());
        }

        if (System.getProperty("browser.opera.useStreamHandler").equals("true")) {
            // URL accepts a stream handler factory only once per JVM.
            URL.setURLStreamHandlerFactory(new StreamHandlerFactory());
        }

        clipImplName = System.getProperty("browser.opera.audioClipClassName");

    }

    /**
     * The arrays are parallel: names[i] pairs with values[i], and xnames[i] with xvalues[i]. Keys
     * are lower-cased and the first one wins, so NAME=a followed by name=b keeps a. Any failure,
     * such as a malformed base URL, prints a trace and returns null without adding a panel.
     */
    public PluginPanel newPanel(String names[], String values[], String xnames[], String xvalues[], String base, int chrome_handle) {

        try {
            Hashtable xparams = new Hashtable();
            for (int i = 0; i < xnames.length; i++) {
                if (!xparams.containsKey(xnames[i].toLowerCase())) {
                    xparams.put(xnames[i].toLowerCase(), xvalues[i]);
                }
            }

            Hashtable params = new Hashtable();
            for (int i = 0; i < names.length; i++) {
                if (!params.containsKey(names[i].toLowerCase())) {
                    params.put(names[i].toLowerCase(), values[i]);
                }
            }

            PluginPanel panel = new PluginPanel(this, params, xparams, new URL(base), chrome_handle);
            synchronized (panels) {
                panels.add(panel);
            }
            return panel;

        } catch (Exception e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Closes the panel's Frame parent, destroys its applet and removes the panel. A null panel
     * skips all that but still reaches the emptiness check, so a context with no panels gets
     * deleted.
     */
    void destroyPanel(PluginPanel panel) {
        try {
            if (panel != null) {
                Frame frame = (Frame) (panel.getParent());
                if (frame != null) {
                    frame.removeAll();
                    frame.dispose();
                }
                panel.destroyApplet();
                synchronized (panels) {
                    panels.remove(panel);
                }
            }
            // Checking the size and deleting under one lock stops newPanel from adding a panel
            // between the check and the deletion.
            synchronized (panels) {
                if (panels.size() == 0) {
                    PluginContextManager.deleteContext(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public native int getJSWindow();
    public native int getESRuntime();

    /**
     * Uses the permission the URL's connection reports. If there is none, or opening the
     * connection fails, it falls back to a host and port connect check. Either path throws
     * SecurityException when access is denied.
     */
    private static void checkConnect(URL url) {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                URLConnection urlconnection = url.openConnection();
                Permission permission = urlconnection.getPermission();
                if (permission != null) {
                    security.checkPermission(permission);
                } else {
                    security.checkConnect(url.getHost(), url.getPort());
                }

            } catch (IOException ioexception) {
                security.checkConnect(url.getHost(), url.getPort());
            }
        }
    }

    /**
     * Only the first loader is kept; later calls are ignored until cleanup clears it.
     */
    protected void setClassLoader(PluginClassLoader loader) {
        if (this.loader == null) {
            this.loader = loader;
        }
    }

    protected void cleanup() {
        if (loader != null) {
            // getThreadGroup builds a new group and context only if the loader's group is null or
            // destroyed; this context then drops its reference.
            loader.getThreadGroup();
            loader = null;
        }
    }

    public int getDocumentPtr() {
        return document_ptr;
    }

    /**
     * Keeps the pointer in lf_document_ptr so that setLoadingFinished can still report for the
     * deleted document.
     */
    private void documentDeleted() {
        lf_document_ptr = document_ptr;
        document_ptr = 0;
    }

    protected void setDocumentPtr(int document_ptr) {
        this.document_ptr = document_ptr;
    }

    protected void setLoadingFinished(int state) {
        // Does nothing when both pointers are zero or state is 0. Otherwise it uses the live
        // pointer, falling back to the last one: document_ptr 0 with lf_document_ptr 42 reports
        // for 42.
        if (!(document_ptr == 0 && lf_document_ptr == 0)) {
            if (state != 0) {
                nativeSetLoadingFinished(document_ptr == 0 ? lf_document_ptr : document_ptr, state);
            }
        }
    }

    private native void nativeSetLoadingFinished(int docptr, int state);
}

package com.opera;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Opera's implementation of <code>java.applet.AppletContext</code>.
 */
public class AppletContext
    implements java.applet.AppletContext
{
    private HashSet panels = new HashSet();

    private static boolean useAudioCache = false;
    private Hashtable audioCache = new Hashtable();

    private static boolean useImageCache = false;
    private Hashtable imageCache = new Hashtable();

    /**
     * The flags are static and so apply to every context, while each context keeps its own cache
     * maps.
     */
    protected static void setCachePolicy(boolean useImageCache, boolean useAudioCache) {
        AppletContext.useImageCache = useImageCache;
        AppletContext.useAudioCache = useAudioCache;
    }

    private AppletClassLoader lcClassLoader = null;
    /**
     * The loader is made once per context on first use and grabbed; documentDeleted releases it.
     * If creation throws, the current value, possibly null, is returned.
     */
    AppletClassLoader getLCClassLoader(URL codebase) {
	try {
	    if (lcClassLoader == null) {
		lcClassLoader = AppletPanel.getClassLoader(codebase, codebase, null, null);
		lcClassLoader.grab();
	    }
	} catch (Exception e) { e.printStackTrace(System.err); }
	return lcClassLoader;
    }

    private CPointer documentPtr;
    CPointer getDocumentPtr() { return documentPtr; }

    void documentDeleted() {
	// A null pointer makes showStatus and setLoadingFinished do nothing from here on.
	documentPtr = null;
	
	if (lcClassLoader != null) {
	    lcClassLoader.release();
	    lcClassLoader = null;
	}
    }

    /**
     * Constructor. 
     */
    protected AppletContext(CPointer ptr) { 
	documentPtr = ptr; 
    }

    /*****************************************
     * Applet Panel Management
     *****************************************/

    /**
     * Method called to add panel to this context.
     *
     * @param panel AppletPanel to be added to this context.
     */
    protected void addPanel(AppletPanel panel) {
	synchronized(panels) {
	    panels.add(panel);
	}
    }

    /**
     * Method called to remove panel from this context.
     *
     * @param panel AppletPanel to be removed from this context.
     */
    protected void removePanel(AppletPanel panel) {
	synchronized(panels) {
	    if( panel != null )
		panels.remove(panel);
	}
    }

    /**
     * Method queries the context about using the specified ClassLoader.
     *
     * @param ld ClassLoader object.
     */
    protected boolean usesLoader(AppletClassLoader ld) {
	if( lcClassLoader == ld )
	    return true;

	synchronized( panels ) {
	    Iterator it = panels.iterator();
	    while( it.hasNext() ) {
		AppletPanel panel = (AppletPanel) it.next();
		if( panel.usesLoader(ld) )
		    return true;
	    }
	}

	return false;
    }
    
    private static void checkConnect(final URL url) {
        SecurityManager securityManager = System.getSecurityManager();
        // Verify that the caller has permissions to access the data
        if (securityManager != null) {
            try {
                // The connection's own permission is preferred; when it is null or opening the
                // connection fails, only a host and port connect check is made.
                Permission connectPermission = url.openConnection().getPermission();
                if (connectPermission != null) {
                    securityManager.checkPermission(connectPermission);
                } else {
                    securityManager.checkConnect(url.getHost(), url.getPort());
                }
            } catch (IOException ioe) {
                securityManager.checkConnect(url.getHost(), url.getPort());
            }
        }
    }

    protected void setLoadingFinished(CPointer appletPointer) {
        if (documentPtr != null && appletPointer != null) {
            nativeSetLoadingFinished(documentPtr, appletPointer);
        }
    }

    private native void nativeSetLoadingFinished(CPointer documentPtr, CPointer appletPointer);

    JSObject getJSWindow() {
        return getJSWindow(documentPtr);
    }

    private native JSObject getJSWindow(CPointer documentPtr);

    /*****************************************
     * java.applet.AppletContext implementation
     *****************************************/
    
    /**
     * Method called to get applet with specified name.
     *
     * @param name The name of applet to obtain.
     */
    public Applet getApplet( String name ) {
	// A null name throws here. Matching ignores case, and HashSet order decides which panel wins
	// when several share a name.
	final String lowername = name.toLowerCase();

	synchronized(panels) {
	    Iterator it = panels.iterator();
	    while(it.hasNext()) {
		AppletPanel panel = (AppletPanel)it.next();
		String aname = panel.getParameter("name");
		if( aname != null ) {
		    if( lowername.equals(aname.toLowerCase()) )
			return panel.getApplet();
		}
	    } 
	} 

	return null;
    }

    /**
     * Method called to get applets from this context.
     */
    public Enumeration getApplets() {
	// The panels are copied under the lock, so the returned enumeration does not change when
	// panels are added or removed later.
	Vector v = new Vector();

	synchronized( panels ) {
	    Iterator it = panels.iterator();
	    while( it.hasNext() ) {
		AppletPanel panel = (AppletPanel)it.next();
		Applet applet = panel.getApplet();
		v.addElement(applet);
	    }
	}

	return v.elements();
    }

    /**
     * Method called to get AudioClip corresponding
     * to the specified URL <code>url</code>.
     *
     * @param url URL of the audio clip to load.
     */
    public AudioClip getAudioClip(final URL url) {
        // The caller's permission is checked here, outside doPrivileged, so the privileged block
        // cannot widen what the caller may reach.
        checkConnect(url);
        synchronized(audioCache) {
            AudioClip ac = null;

            // The cache holds soft references, so a hit can still be cleared by the garbage
            // collector and then the clip is rebuilt.
            if( useAudioCache ) {
                SoftReference ref = (SoftReference)audioCache.get(url);
                if( ref != null )
                    ac = (AudioClip)ref.get();
            }

            if( ac == null ) {
                ac = (AudioClip) java.security.AccessController.doPrivileged
                    (new java.security.PrivilegedAction() {
                        public Object run() {
                            try {
                                // The clip class is looked up by name and must have a public
                                // constructor taking a URL; any failure is printed and the method
                                // returns null.
                                Class acClass = Class.forName(AppletManager.getInstance().getAudioClipClassName());
                                Class[] cArray = new Class[] { Class.forName("java.net.URL") };
                                Object[] oArray = new Object[] { url };
                                AudioClip ac = (AudioClip) acClass.getConstructor(cArray).newInstance(oArray);
                                if (useAudioCache && ac != null) 
                                    audioCache.put(url, new SoftReference(ac));
                                return ac;
                            } catch (Exception e) {
                                e.printStackTrace(System.err);
                                return null;
                            }
                        } 
                    });
            }

            return ac;
        }
    }
    /**
     * Method called to obtain Image from URL <code>url</code>.
     *
     * @param url The URL of the image to load.
     */
    public Image getImage(final URL url) {
        // The context class loader is taken to be an AppletClassLoader; another loader type makes
        // this cast throw before any check or cache lookup.
        final AppletClassLoader acl = (AppletClassLoader) Thread.currentThread().getContextClassLoader();
        checkConnect(url);
        synchronized(imageCache) {
            Image ac = null;

            if( useImageCache ) {
                SoftReference ref = (SoftReference)imageCache.get(url);
                if( ref != null )
                    ac = (Image)ref.get();
            }

            if( ac == null ) {
                try {
                    String codebase = acl.getCodeBase().toString();
                    String rurl = url.toString();
                    if (rurl.indexOf(codebase) == 0) {
                        if (rurl.charAt(codebase.length()) == '/') {
                            rurl = rurl.substring(codebase.length() + 1);
                        } else {
                            rurl = rurl.substring(codebase.length());
                        }
                        InputStream is = acl.getResourceAsStream(rurl);
                        if (is != null) {
                            BufferedInputStream bis = new BufferedInputStream(is);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int num = 0;
                            // closed also when a read fails
                            try {
                                while ((num = bis.read(buf, 0, buf.length)) != -1) {
                                    bos.write(buf, 0, num);
                                }
                            } finally {
                                bis.close();
                            }
                            byte[] tmp = bos.toByteArray();
                            // An empty resource is treated as not found, so the load falls back to
                            // the URL.
                            if (tmp != null && tmp.length > 0) {
                                ac = Toolkit.getDefaultToolkit().createImage(tmp);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }

                if (ac == null) {
                    ac = Toolkit.getDefaultToolkit().createImage(url);
                }
                if( useImageCache && ac != null)
                    imageCache.put(url,new SoftReference(ac));
            }

            return ac;
        }
    }

    /**
     * Method called to show document specified by <code>url</code>.
     *
     * Implemented in terms of call to <code>showDocument(URL,String)</code>.
     */
    public void showDocument(URL url) {
	// With no target, the document replaces the whole browser window.
	showDocument(url,"_top");
    }

    /**
     * Method called to show document located at <code>URL url</code>
     * with <code>target</code> specified, which can be one of the
     * following:
     * 
     * <ul>
     * <li><code>_self</code> - current frame</li>
     * <li><code>_parent</code> - parent frame</li>
     * <li><code>_blank</code> - new browser window</li>
     * <li><code>_top</code> - document's browser window</li>
     * </ul>
     *
     * or frame name.
     *
     * @param url The URL of the document to load.
     * @param target One of the targets listed above.
     */
    public void showDocument(URL url, String target) {
        String urlStr = url.toString();
	showDocument(documentPtr, urlStr, target);
    }
    
    private native void showDocument(CPointer documentPtr, String urlStr, String target);

    /**
     * Method called to show specified status string.
     *
     * @param status The status string.
     */
    public void showStatus(String status) {
	if (documentPtr != null) {
	    showStatus(documentPtr, status);
	}
    }

    private native void showStatus(CPointer documentPtr, String status);

    /**
     * Does nothing for now.
     */
    public void setStream(String key, InputStream stream) throws IOException {
    }

    /**
     * Returns null for now.
     */
    public InputStream getStream(String key) {
        return null;
    }

    /**
     * Returns null for now.
     */
    public Iterator getStreamKeys() {
        return null;
    }
    
    private int refMac = 0;
    void incRefMac() { refMac++; }
    void decRefMac() { 
	refMac--; 
	// The context is handed to the manager for deletion only when the count returns to zero, so
	// each incRefMac needs a matching decRefMac.
	if ( refMac == 0 ) {  //No one is using this context
	    AppletContextManager.deleteContext(this);
	}
    }
}

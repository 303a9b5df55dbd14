/*
 * Hosts one applet inside an AWT panel and acts as its stub, answering parameter and codebase
 * queries from the element's attribute and param tables. Class loaders are shared across panels in
 * a static table keyed by codebase plus archive list, and loaders handed to cacheClassLoader wait
 * in a bounded list until evicted from that table. The static newPanel builds a panel through a
 * PluginContext, puts it in a frame whose class is named by a system property, and starts loading.
 * run serves two threads: a loader thread that loads, inits and starts the applet, and a destroy
 * thread that stops and destroys it. loaderThread tells them apart and cancels a late load, while
 * appletState drives the status text that paint draws whenever the applet is not running.
 */
package com.opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class PluginPanel extends Panel
implements AppletStub, Runnable {
    /**
     * States are set by run, startApplet and stopApplet; paint shows a text for each one, except
     * UNKNOWN and RUNNING, which draw nothing.
     */
    private static final int APPSTATE_UNKNOWN = 0,
	    APPSTATE_LOADING = 1,
	    APPSTATE_NOTFOUND = 2,
	    APPSTATE_STOPPED = 3,
	    APPSTATE_RUNNING = 4,
	    APPSTATE_CRASHED = 5,
	    APPSTATE_DESTROYED = 6,
	    APPSTATE_INTERRUPTED = 7,
	    APPSTATE_CLASSFORMATERROR = 8;
    /**
     * Written by the loader thread, the destroy thread and outside callers alike.
     */
    private int appletState = APPSTATE_UNKNOWN;
    private Applet applet;
    private PluginContext context;
    private int inline_elm;
    private URL codeBase, docBase;
    private Hashtable params, attr;
    private PluginClassLoader loader;
    /**
     * Set by loadApplet and cleared by destroyApplet and at the end of run; run compares it with
     * the current thread to detect that loading was cancelled.
     */
    private volatile Thread loaderThread = null;
    private Thread destroyThread = null;
    /**
     * Shared by every panel in the JVM; key is the codebase URL text, followed by "," and the
     * trimmed archive list when there is one.
     */
    private static Hashtable classLoaders = new Hashtable();
    private static final int noRefMax = 10;
    /**
     * First-in, first-out list of at most noRefMax loaders; the front one is evicted first.
     */
    private static Vector noRefLoaders = new Vector();

    /**
     * A value that is no number, such as "100%", gives 150 as a missing one does.
     */
    private int getWidthParam() {
	if (attr != null) {
	    String s = (String) attr.get("width");
	    try {
		if (s != null)
		    return (int) (new Integer(s));
	    } catch (NumberFormatException e) {
	    }
	}
	return 150;
    }

    /**
     * Same rule as the width: the "height" attribute as an int, else 150.
     */
    private int getHeightParam() {
	if (attr != null) {
	    String s = (String) attr.get("height");
	    try {
		if (s != null)
		    return (int) (new Integer(s));
	    } catch (NumberFormatException e) {
	    }
	}
	return 150;
    }

    public PluginPanel(PluginContext c, Hashtable a, Hashtable p,
		       URL url, int ielm) {
	super();
	try {
	    setBackground(new Color(200, 200, 200));
	    setLayout(new BorderLayout());
	    context = c;
	    // attr and params must be set before the getParameter calls below, which read both tables.
	    attr = a;
	    params = p;
	    docBase = url;
	    inline_elm = ielm;

	    // determine the codebase URL
	    String cburl = getParameter("java_codebase");
	    if (cburl == null)
		cburl = getParameter("codebase");
	    if (cburl != null) {
		// the codebase parameter must be a directory, so the URL
		// must end with a /
		if (!cburl.endsWith("/"))
		    cburl += "/";
		try {
		    codeBase = new URL(docBase, cburl);
		} catch (MalformedURLException e) {
		}
	    }

	    // construct what should be equal to java_codebase
	    String f = docBase.getFile();
	    // Directory of the document: "/a/b/page.html" gives "/a/b/". When the path has no slash
	    // or ends in one, the document URL itself is the directory.
	    int slash = f.lastIndexOf('/');
	    URL fileCB = null;
	    if (slash >= 0 && slash < f.length() - 1)
		try {
		    fileCB = new URL(docBase, f.substring(0, slash + 1));
		} catch (MalformedURLException e) {
		    e.printStackTrace(System.err);
		}
	    if (fileCB == null)
		fileCB = docBase;

	    // if no codebase was given, use the 'pseudo'-java_codebase
	    if (codeBase == null)
		codeBase = fileCB;

	    // get the archive(s) parameter
	    String archive = getParameter("java_archive");
	    if (archive == null)
		archive = getParameter("archive");

	    // get the cache_archive(s) parameter
	    if (getParameter("cache_archive") != null) {
		// Archive lists are joined with a comma: archive "a.jar" and cache_archive "b.jar" give
		// "a.jar,b.jar".
		if (archive != null)
		    archive += "," + getParameter("cache_archive");
		else
		    archive = getParameter("cache_archive");
	    }

	    // get the classloader
	    loader = getClassLoader(codeBase, fileCB, archive);
	    // Each panel calls grab on its loader; clearClassLoaderCache drops only loaders whose
	    // getUsageCount is zero.
	    loader.grab();
	    if (context != null)
		context.setClassLoader(loader);
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }

    /**
     * Two panels share a loader only if both codebase and archive text match. A reused loader is
     * taken out of noRefLoaders so a later eviction cannot drop it from the table while in use.
     */
    static PluginClassLoader getClassLoader(URL codeBase, URL fileCodeBase,
					    String archive) {
	String key = codeBase.toString();

	// rebuild the key using the archive name(s)
	if (archive != null)
	    key += "," + archive.trim();

	PluginClassLoader ploader =
	    (PluginClassLoader) classLoaders.get(key);
	if (ploader == null) {
	    // no loader for this codebase exists, create a new one
	    ploader = new PluginClassLoader(codeBase, key);

	    // add the archives to it
	    if (archive != null) {
		StringTokenizer st =
		    new StringTokenizer(archive, ",", false);
		while (st.hasMoreTokens()) {
		    String tmp = st.nextToken().trim();
		    try {
			// Each archive name is resolved against the codebase; a name that fails is printed and
			// skipped, the rest are still added.
			ploader.addJar(new URL(codeBase, tmp));
		    } catch (IllegalArgumentException e) {
			e.printStackTrace(System.err);
		    } catch (MalformedURLException e) {
			e.printStackTrace(System.err);
		    }
		}
	    }

	    // add the codebase(s) to it
	    ploader.addJar(codeBase);
	    // Compared by reference: when no codebase was given the constructor passes the same object
	    // twice, so the directory is added once.
	    if (fileCodeBase != codeBase)
		ploader.addJar(fileCodeBase);

	    // store for later use
	    classLoaders.put(key, ploader);
	} else {
	    // make sure the loader is not in the cached list
	    noRefLoaders.remove(ploader);
	}
	return ploader;
    }

    /**
     * When ten loaders are already waiting, the oldest is removed from both the table and the list
     * before the new one is appended, so the list never exceeds noRefMax.
     */
    static void cacheClassLoader(PluginClassLoader loader) {
	// if the cache is full, release the loader from the beginning
	if (noRefLoaders.size() >= noRefMax) {
	    PluginClassLoader ploader =
		(PluginClassLoader) noRefLoaders.get(0);
	    classLoaders.remove(ploader.getKey());
	    noRefLoaders.remove(0);
	}

	// add the loader to the cache
	noRefLoaders.add(loader);
    }

    /**
     * Removes every idle loader from the table, whether or not it was waiting in noRefLoaders.
     */
    static void clearClassLoaderCache() {
	for (Iterator it = classLoaders.values().iterator(); it.hasNext();)
	    if (((PluginClassLoader) it.next()).getUsageCount() == 0)
		it.remove();
	// noRefLoaders keeps only loaders still in the table, so a later eviction cannot remove the
	// key of a newer loader.
	noRefLoaders.retainAll(classLoaders.values());
    }

    static void printClassLoaders() {
	System.out.println("Classloaders:");
	for (Iterator it = classLoaders.values().iterator(); it.hasNext();)
	    System.out.println(((PluginClassLoader) it.next()).getKey());
    }

    static Class findClass(String cname, String codeBase) {
	try {
	    int slash = codeBase.lastIndexOf('/');
	    URL u;
	    if (slash >= 0 && slash < codeBase.length() - 1)
		u = new URL(codeBase.substring(0, slash + 1));
	    else
		u = new URL(codeBase);
	    PluginClassLoader cl = getClassLoader(u, u, null);
	    if (cl != null) {
		cl.grab();
		cl.addJar(u);
		ThreadGroup tg = cl.getThreadGroup();
		FindClassThread fct = new FindClassThread(tg, cl, cname);
		Class found;
		// start is called while holding syncObject's monitor, so wait begins before any notify the
		// new thread makes under that monitor can run.
		synchronized (fct.syncObject) {
		    fct.start();
		    try {
			fct.syncObject.wait();
		    } catch (InterruptedException e) {
		    }
		    found = fct.found_class;
		}
		cl.release();
		cl = null;
		// Returns null when the lookup or the URL fails.
		return found;
	    }
	} catch (Exception e) {
	    e.printStackTrace(System.out);
	}
	return null;
    }

    /**
     * No-op when the size is already right. The parent is cast to Frame, so any other parent
     * throws ClassCastException.
     */
    void resizeEmbedBox(int width, int height) {
	Dimension size = getSize();

	if (size.getWidth() == width && size.getHeight() == height)
	    return;

	Frame frame = (Frame) getParent();

	// resize the frame
	if (frame != null)
	    frame.setSize(width, height);

	setSize(width, height);

	// also resize the applet
	if (applet != null)
	    applet.setSize(width, height);

	// mark the parents as changed
	validate();

	// save for later
	attr.put("width", String.valueOf(width));
	attr.put("height", String.valueOf(height));
    }

    // appletviewer / AppletStub methods
    public void appletResize(int width, int height) {
	setSize(width, height);
    }

    public AppletContext getAppletContext() {
	return context;
    }

    public URL getCodeBase() {
	return codeBase;
    }

    public URL getDocumentBase() {
	return docBase;
    }

    /**
     * Names are lowercased and the param table wins over the attribute table; both tables must be
     * non-null.
     */
    public String getParameter(String name) {
	String ret = (String) params.get(name.toLowerCase());
	if (ret == null)
	    ret = (String) attr.get(name.toLowerCase());
	return ret;
    }

    // loading
    public boolean isActive() {
	return appletState == APPSTATE_RUNNING;
    }

    /**
     * The thread joins the loader's thread group and uses it as context class loader; on it, run
     * takes the loading branch.
     */
    public void loadApplet() {
	try {
	    ThreadGroup tg = loader.getThreadGroup();
	    loaderThread = new Thread(tg, this);
	    loaderThread.setContextClassLoader(loader);
	    loaderThread.start();
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }

    /**
     * Acts only on a loaded, stopped applet and re-applies the size parameters on each start. If
     * start throws, the state becomes CRASHED; a throw after RUNNING is set leaves it RUNNING.
     */
    public void startApplet() {
	try {
	    if (applet != null && appletState == APPSTATE_STOPPED) {
		applet.resize(getWidthParam(), getHeightParam());
		applet.start();
		appletState = APPSTATE_RUNNING;
		applet.validate();
		applet.setVisible(true);
		context.showStatus("Applet started.");
	    }
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	    if (appletState != APPSTATE_RUNNING) {
		appletState = APPSTATE_CRASHED;
		getParent().repaint();
		repaint();
	    }
	}
    }

    public void stopApplet() {
	if (applet != null && appletState == APPSTATE_RUNNING) {
	    try {
		applet.stop();
	    } catch (Exception e) {
		e.printStackTrace(System.err);
	    }
	    // Even when stop throws, the applet is then treated as stopped.
	    appletState = APPSTATE_STOPPED;
	}
    }

    public void destroy() {
	if (context != null)
	    context.destroyPanel(this);
    }

    public void destroyApplet() {
	try {
	    if (loaderThread != null) {
		try {
		    // Clearing loaderThread makes a run still loading drop the applet it creates.
		    loaderThread.interrupt();
		} catch (Exception e) {
		    e.printStackTrace(System.err);
		}
		loaderThread = null;
	    }

	    // destroy the applet & release the loader
	    if (loader != null) {
		ReleaseLoaderThread rlt;
		// This thread takes run's destroy branch, while ReleaseLoaderThread is started at the same
		// time with the same loader.
		destroyThread = new Thread(loader.getThreadGroup(), this);
		destroyThread.setContextClassLoader(loader);
		destroyThread.start();
		rlt = new ReleaseLoaderThread(loader);
		rlt.start();
	    }
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	} catch (Error e) {
	    e.printStackTrace(System.err);
	}
    }

    public Applet getApplet() {
	return applet;
    }

    public void run() {
	// Destroy branch: stop if running, then destroy; exceptions from destroy are printed and the
	// applet is dropped anyway.
	if (Thread.currentThread() == destroyThread) {
	    if (applet != null) {
		if (appletState == APPSTATE_RUNNING)
		    stopApplet();
		try {
		    applet.destroy();
		} catch (Exception e) {
		    e.printStackTrace(System.err);
		}

		applet = null;
		appletState = APPSTATE_DESTROYED;
	    }
	    destroyThread = null;
	} else {
	    try {
		String sCode = getParameter("java_code");
		if (sCode == null)
		    sCode = getParameter("code");
		if (sCode != null) {
		    int len = sCode.length();
		    // Strips a trailing ".class": "pkg.Main.class" gives "pkg.Main"; len > 6 leaves a bare
		    // ".class" unchanged.
		    if (len > 6 && sCode.startsWith(".class", len - 6))
			sCode = sCode.substring(0, len - 6);
		    appletState = APPSTATE_LOADING;
		    getParent().repaint();
		    repaint();

		    Class tmpc = loader.loadClass(sCode);
		    if (tmpc != null) {
			applet = (Applet) tmpc.newInstance();
			// destroyApplet clears loaderThread: an applet made once the panel is destroyed is
			// dropped, as its destroy thread may have found none to stop.
			if (loaderThread != Thread.currentThread()) {
			    applet = null;
			    appletState = APPSTATE_INTERRUPTED;
			} else if (applet != null) {
			    appletState = APPSTATE_STOPPED;
			    getParent().repaint();
			    repaint();
			    // The stub is set before init so the applet's parameter and codebase queries reach
			    // this panel.
			    applet.setStub(this);

			    // hide the applet panel while initializing
			    applet.setVisible(false);

			    add("Center", applet);
			    getParent().validate();
			    getParent().setSize(getWidthParam(),
						getHeightParam());
			    setSize(getWidthParam(), getHeightParam());
			    applet.resize(getWidthParam(), getHeightParam());
			    context.showStatus("Initializing applet.");
			    try {
				applet.init();
				getParent().validate();
				getParent().setVisible(true);
				setVisible(true);
				// State is STOPPED here, so startApplet runs start.
				startApplet();
			    } catch (Exception e) {
				e.printStackTrace(System.err);
				appletState = APPSTATE_CRASHED;
				getParent().repaint();
				repaint();
			    }
			} else {
			    appletState = APPSTATE_NOTFOUND;
			    getParent().repaint();
			    repaint();
			}
		    } else {
			appletState = APPSTATE_NOTFOUND;
			getParent().repaint();
			repaint();
		    }
		}
		loaderThread = null;
	    } catch (ClassNotFoundException e) {
		appletState = APPSTATE_NOTFOUND;
		getParent().repaint();
		repaint();
		e.printStackTrace(System.err);
		loaderThread = null;
	    } catch (Exception e) {
		appletState = APPSTATE_CRASHED;
		getParent().repaint();
		repaint();
		e.printStackTrace(System.err);
		loaderThread = null;
	    } catch (ClassFormatError e) {
		appletState = APPSTATE_CLASSFORMATERROR;
		getParent().repaint();
		repaint();
		e.printStackTrace(System.err);
	    } catch (Error e) {
		appletState = APPSTATE_CRASHED;
		getParent().repaint();
		repaint();
		e.printStackTrace(System.err);
		loaderThread = null;
	    }

	    // tell the context that loading of this element has finished
	    if (context != null && inline_elm != 0) {
		context.setLoadingFinished(inline_elm);
		inline_elm = 0;
	    }
	}
    }

    /**
     * Text is centred horizontally with its baseline at half height; x is clamped to 0 when the
     * text is wider than the panel.
     */
    public void paint(Graphics g) {
	try {
	    if (appletState != APPSTATE_UNKNOWN &&
		    appletState != APPSTATE_RUNNING) {
		FontMetrics fm = g.getFontMetrics();
		String text = "";
		switch (appletState) {
		    case APPSTATE_LOADING:
			text = "Loading applet...";
			break;
		    case APPSTATE_NOTFOUND:
			text = "Applet not found.";
			break;
		    case APPSTATE_STOPPED:
			text = "Applet loaded.";
			break;
		    case APPSTATE_CRASHED:
			text = "Applet crashed.";
			break;
		    case APPSTATE_DESTROYED:
			text = "Applet destroyed.";
			break;
		    case APPSTATE_INTERRUPTED:
			text = "Loading interrupted.";
			break;
		    case APPSTATE_CLASSFORMATERROR:
			text = "Invalid bytecode.";
			break;
		}
		int width = fm.stringWidth(text);
		int x = (getWidth() - width) / 2;
		if (x < 0)
		    x = 0;
		g.drawString(text, x, getHeight() / 2);
	    }
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }

    /**
     * v is passed to the frame class's int constructor. loadApplet starts its thread before the
     * frame is shown, so loading proceeds while the window appears. Any exception is printed and
     * null is returned.
     */
    private static PluginPanel newPanel(int v, int context,
					int ielm, String url,
					String[] attr_names,
					String[] attr_values,
					String[] param_names,
					String[] param_values) {
	try {
	    PluginContext ctx = PluginContextManager.getContext(context);
	    PluginPanel pp = ctx.newPanel(attr_names, attr_values,
					  param_names, param_values,
					  url, ielm);

	    // initialize a window and add the panel into it
	    Class fc = Class.forName(System.
				     getProperty("browser.opera.frameClassName"));
	    Class[] ctorSignature = {int.class};
	    Constructor ctor = fc.getConstructor(ctorSignature);
	    Object[] args = {new Integer(v)};
	    Frame f = (Frame) ctor.newInstance(args);
	    f.add(pp);

	    // execute the actual applet
	    pp.loadApplet();
	    f.setVisible(true);
	    pp.setVisible(true);
	    pp.setFont(new Font("sans-serif", Font.PLAIN, 10));
	    pp.repaint();

	    return pp;
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
	return null;
    }
}

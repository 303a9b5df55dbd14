/*
 * Hosts one applet in an AWT panel and acts as its stub, answering code base, document base and
 * parameter queries from the tag's attribute and parameter tables. The constructor works out the
 * code base and archive list and gets a class loader from a static cache keyed by both, so panels
 * with the same key share one loader, and idle loaders wait in a bounded list until evicted.
 * loadApplet starts a thread in the loader's thread group whose run() loads, initializes and
 * starts the applet. destroyApplet starts a second thread through run() that stops and destroys
 * the applet, and releases the loader on a third. The appletState field records the outcome, and
 * paint draws a status line for every state except unknown and running.
 */
package com.opera;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class PluginPanel extends java.awt.Panel implements java.applet.AppletStub, java.lang.Runnable
{
    
    /**
     * appletState takes only these values; a normal load goes LOADING, STOPPED, RUNNING, the
     * others end a load or mark teardown.
     */
    static private final int APPSTATE_UNKNOWN=0;
    static private final int APPSTATE_LOADING=1;
    static private final int APPSTATE_NOTFOUND=2;
    static private final int APPSTATE_STOPPED=3;
    static private final int APPSTATE_RUNNING=4;
    static private final int APPSTATE_CRASHED=5;
    static private final int APPSTATE_DESTROYED=6;
    static private final int APPSTATE_INTERRUPTED=7;
    static private final int APPSTATE_CLASSFORMATERROR=8;
    static private final int APPSTATE_SUPPRESSED=9;
    
    private int appletState=APPSTATE_UNKNOWN;
    /**
     * suppressExternal is the caller's request; isSuppressed is set in the constructor when the
     * loader holds any URL whose protocol is not file, and run() then shows the suppressed state
     * instead of loading.
     */
    private boolean suppressExternal;
    private boolean isSuppressed=false;

    private java.applet.Applet applet;
    private PluginContext context;
    private int inline_elm;

    private java.net.URL codeBase;
    private java.net.URL docBase;
    private java.util.Hashtable params;
    private java.util.Hashtable attr;

    private PluginClassLoader loader;
    private volatile Thread loaderThread=null;
    private Thread destroyThread=null;

    /**
     * Loader table keyed by code base and archive list; noRefLoaders holds loaders given to
     * cacheClassLoader in arrival order, at most noRefMax of them, and getClassLoader takes a
     * loader back out of it when reused.
     */
    private static Hashtable classLoaders=new Hashtable();
    private static int noRefMax=10;
    private static Vector noRefLoaders=new Vector();

    
    static protected void setClassLoaderCacheSize(int newMax)
    {
	// A negative size is clamped to 0, which makes cacheClassLoader drop a loader from the table
	// at once instead of keeping it idle.
	noRefMax=(newMax>=0 ? newMax : 0);
	System.out.println("ClassLoader cache size: "+noRefMax);
    }

    private int getWidthParam() 
    {
	if (attr != null) {
	    String s = (String) attr.get("width");
	    if (s != null) {
		// A width that is missing or no number, such as "100%", falls back to 150.
		try {
		    return new Integer(s).intValue();
		} catch (NumberFormatException e) {};
	    }
	}
	return 150;
    }

    private int getHeightParam() 
    {
	if (attr != null) {
	    String s = (String) attr.get("height");
	    if (s != null) {
		try {
		    return new Integer(s).intValue();
		} catch (NumberFormatException e) {};
	    }
	}
	return 150;
    }

 
    public PluginPanel(PluginContext context,
		       java.util.Hashtable attr, 
		       java.util.Hashtable params,
		       java.net.URL docBase,
		       int inline_elm,
		       boolean suppressExternal)
    {
	super();

	try {
	    this.suppressExternal = suppressExternal;
	    setBackground(new java.awt.Color(200, 200, 200));
	    setLayout(new BorderLayout());
	    this.context = context;
	    this.attr = attr;
	    this.params = params;
	    this.docBase = docBase;
	    this.inline_elm = inline_elm;
	    
	    // java_codebase wins over codebase, and getParameter searches params before attributes, so
	    // a param of the same name overrides the tag attribute.
	    String codeBaseParam
		=getParameter("java_codebase");
	    if (codeBaseParam == null) {
		codeBaseParam
		    =getParameter("codebase");
	    };
	    
	    if (codeBaseParam != null) {
	       //workaraund for wrong file url (file://localhost/)
                if (codeBaseParam.startsWith("file://localhost/")){
                    codeBaseParam = "file://"+codeBaseParam.substring(16);                
                };
		// The trailing slash makes the code base a directory, so relative archive names resolve
		// inside it rather than beside it.
		if (!codeBaseParam.endsWith("/")) {
		    codeBaseParam+="/";
		};
		// A relative value resolves against the document URL; a malformed one leaves codeBase
		// null, and the document directory is used below.
		try {
		    this.codeBase
			=new java.net.URL(this.docBase, 
					  codeBaseParam);
		} catch (java.net.MalformedURLException e) {};
	    };
				
	    // Set codebase to be directory part of document url
	    String doc = this.docBase.getFile();
	    int lastSlashIdx = doc.lastIndexOf('/');
	    java.net.URL docCodeBase=null;
	    // A file of "/dir/page.html" gives "/dir/"; a file that ends in '/' or has no slash keeps
	    // docBase unchanged.
	    if (lastSlashIdx >= 0 && lastSlashIdx < doc.length() - 1) {
		try {
		    docCodeBase = new java.net.URL(this.docBase, doc.substring(0, lastSlashIdx+1));
		}
		catch (MalformedURLException e) {
		    e.printStackTrace(System.err);
		}
	    };
	    if (docCodeBase == null)
		docCodeBase = this.docBase;
	    if (this.codeBase==null) this.codeBase=docCodeBase;

	    String jarParam
		=getParameter("java_archive");
	    if (jarParam == null) {
		jarParam = getParameter("archive");
	    };
	    // cache_archive entries are appended to any archive list, so "a.jar" and "b.jar" give
	    // "a.jar,b.jar".
	    if (getParameter("cache_archive")!=null) {
                if (jarParam!=null) {
		    jarParam=jarParam+","+getParameter("cache_archive");
		} else {
		    jarParam=getParameter("cache_archive");
		};
            };

	    loader=getClassLoader(codeBase, docCodeBase, jarParam);
	    // This grab is paired with the release that ReleaseLoaderThread performs when
	    // destroyApplet runs.
	    loader.grab();
	    if (this.suppressExternal) {
		URL[] urls = loader.getURLs();
		for (int i=0; i<urls.length; i++) {
		    if (urls[i]!=null && !"file".equals(urls[i].getProtocol())) {
			isSuppressed = true;
			break;
		    };
		};		
	    };
	    if (context != null) {
		context.setClassLoader(loader);
	    };
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	};
    }
    
    static PluginClassLoader getClassLoader(URL codeBase,URL docCodeBase, String jarParam) {
	PluginClassLoader retval;

	String hash=codeBase.toString();
	if (jarParam!=null) {
	    hash=hash+","+jarParam.trim();
	};

	retval = (PluginClassLoader) (classLoaders.get(hash));
	if (retval == null) {
            retval = new PluginClassLoader(codeBase,hash);
	    if (jarParam!=null) {
		StringTokenizer tok = 
		    new StringTokenizer(jarParam, ",", false);
		while (tok.hasMoreTokens()) {
		    String entry = tok.nextToken().trim();
		    try {
			retval.addJar(new URL(codeBase, entry));
		    } catch (IllegalArgumentException e) {
			e.printStackTrace(System.err);
		    } catch (MalformedURLException e) {
			e.printStackTrace(System.err);
		    }
		};
	    };
            // The archives come first, then the code base directory, then the document directory.
            retval.addJar(codeBase);
	    // The two URLs are compared by reference, so docCodeBase is added unless it is the same
	    // object as codeBase.
	    if (docCodeBase!=codeBase) {
		retval.addJar(docCodeBase);
	    };
	    classLoaders.put(hash, retval);
	} else {
	    noRefLoaders.remove(retval);
	};
	return retval;
    }


    /**
     * Eviction is first in, first out: with noRefMax 2 and an idle list of [A, B], adding C
     * removes A's key from the table and leaves [B, C]. A loader stays in the table while idle, so
     * getClassLoader can still find and revive it.
     */
    static void cacheClassLoader(PluginClassLoader l) {
	if (noRefMax <=0) {
	    classLoaders.remove(l.getKey());
	} else {
	    if (noRefLoaders.size() >= noRefMax) {
		classLoaders.remove(((PluginClassLoader)noRefLoaders.elementAt(0)).getKey());
		noRefLoaders.removeElementAt(0);
	    }
	    noRefLoaders.add(l);
	}
    }

    static void clearClassLoaderCache() {
	PluginClassLoader elm;
	for (Iterator i = classLoaders.values().iterator(); i.hasNext();) {
	    elm=(PluginClassLoader)(i.next());
	    // Only loaders with a zero usage count are dropped.
	    if (elm.getUsageCount()==0) i.remove();
	}
	// The idle list keeps only loaders still in the table, so a later eviction cannot remove the
	// key of a newer loader.
	noRefLoaders.retainAll(classLoaders.values());
    }

    static void printClassLoaders() {
	PluginClassLoader elm;
	System.out.println("Classloaders:");
	for (Iterator i = classLoaders.values().iterator(); i.hasNext();) {
	    elm=(PluginClassLoader)(i.next());
	    System.out.println(elm.getKey());
	}
    }


    static Class findClass(String className, String codeBase) {	
	Class c=null;
	try {
	    java.net.URL codeBaseURL;
	    int i = codeBase.lastIndexOf('/');
	    if (i >= 0 && i < (codeBase.length()-1)) {
		codeBaseURL = new java.net.URL(codeBase.substring(0, i+1));
	    }
	    else {
		codeBaseURL = new java.net.URL(codeBase);
	    }
	    PluginClassLoader loader
		= getClassLoader(codeBaseURL, codeBaseURL,null/*jarParam*/);
	    if (loader == null) {
		return null;
	    };

	    loader.grab();
	    loader.addJar(codeBaseURL);

	    ThreadGroup tg = loader.getThreadGroup();
	    FindClassThread fcThread = 
		new FindClassThread(tg, loader, className);
	    // The thread starts while this thread holds syncObject, so any notify on that object can
	    // only come once wait() has released the lock, and it cannot be missed.
	    synchronized (fcThread.syncObject) {
		fcThread.start();
		try {
		    fcThread.syncObject.wait();
		} catch (InterruptedException e) {};
		c = fcThread.found_class;
		fcThread = null;
	    };
	    // Balances the grab above.
	    loader.release();
	} catch (Exception e) {
	    e.printStackTrace(System.out);
	    return null;
	};
	return c;
    }


    /**
     * Returns early when the size already matches. Otherwise it resizes the parent frame, the
     * panel and the applet, then stores the new size in the attributes, so later getWidthParam and
     * getHeightParam calls, as in startApplet, reuse it.
     */
    void resizeEmbedBox(int w, int h) {
	java.awt.Dimension d = this.getSize();
	if (d.getWidth() == w && d.getHeight() == h) {
	    return;
	}
	// The parent is cast to Frame because newPanel adds the panel straight to a Frame.
	java.awt.Frame f = (java.awt.Frame) this.getParent();
	if (f != null) {
	    f.setSize(w, h);
	}
	this.setSize(w, h);
	if (this.applet != null) {
	    applet.setSize(w, h);
	}
	this.validate();
	this.attr.put("width", String.valueOf(w));
	this.attr.put("height", String.valueOf(h));
    }

    // Methods for AppletStub interrface.

    public void appletResize(int w, int h) {
	// Only the panel is resized; the frame and the stored width and height attributes keep their
	// old values.
	this.setSize(w, h);
    }

    public java.applet.AppletContext getAppletContext()
    {
	return this.context;
    }

    public java.net.URL getCodeBase()
    {
	return codeBase;
    }

    public java.net.URL getDocumentBase() 
    {
	return docBase;
    }

    public String getParameter(String name)
    {
	// Names are lowercased before lookup, and param values take precedence over tag attributes.
	String retVal=(String)params.get(name.toLowerCase());
	if (retVal==null) {
	    retVal=(String)attr.get(name.toLowerCase());
	};
	return retVal;
    }

    /**
     * @return true if applet is active.
     */
    public boolean isActive() 
    {
	if (appletState==APPSTATE_RUNNING) return true;
	return false;
    }

    /**
     * Load applet in a new thread
     */
    public void loadApplet() 
    {
        try {
	    // This thread takes the load branch of run() because it is not destroyThread; its context
	    // loader is the applet's loader.
	    ThreadGroup tg=loader.getThreadGroup();
	    loaderThread=new Thread(tg, this);
	    loaderThread.setContextClassLoader(loader);
	    loaderThread.start();
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	};
    }


    public void startApplet()
    {
	try {
	    if (applet!=null) {
		// Starts only from STOPPED, so a second call while the applet runs does nothing.
		if (appletState==APPSTATE_STOPPED) {
		    applet.resize(getWidthParam(), getHeightParam());
		    applet.start();
		    appletState=APPSTATE_RUNNING;
		    applet.validate();
		    applet.setVisible(true);
		    context.showStatus("Applet started.");
		};
	    };
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	    // An exception thrown after the state became RUNNING, from validate or showStatus, leaves
	    // it RUNNING.
	    if (appletState!=APPSTATE_RUNNING) {
		appletState=APPSTATE_CRASHED;
		getParent().repaint();
		this.repaint();
	    };
	};
    }


    public void stopApplet() 
    {
	if (applet!=null) {
	    if (appletState==APPSTATE_RUNNING) {
		try {
		    applet.stop();
		} catch (Exception e) {
		    e.printStackTrace(System.err);
		};		
		// The state becomes STOPPED even when stop() threw.
		appletState=APPSTATE_STOPPED;
	    };
	};
    }

    public void destroy() 
    {
	  // Remove from PluginContext table
	    if (context != null) {
		context.destroyPanel(this);
	    }
    }

    public void destroyApplet() 
    {
	try {
	    if (loaderThread!=null) { 
                //This only works if the thread is must be active, i.e.
                //if it is started succesfully but not finished, i.e.
                //waiting for data...

		try {
		    loaderThread.interrupt();
		} catch (Exception e) {
		    e.printStackTrace(System.err);
		};
		loaderThread=null;
	    };

	    if (loader != null) {
		// destroyThread takes the destroy branch of run(), and the loader release runs on a
		// separate thread started right after it.
		destroyThread = new Thread(loader.getThreadGroup(), 
					   this);
		destroyThread.setContextClassLoader(loader);
		destroyThread.start();
		new ReleaseLoaderThread(loader).start();
	    };
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	} catch (java.lang.Error e) {
	    e.printStackTrace(System.err);
	};

    }

    public java.applet.Applet getApplet() 
    {
	return applet;
    }    


   
    /*
     * On the destroy thread this stops and destroys the applet;
     * on the loader thread it loads, initializes and starts it.
     */
    public void run() 
    {
	// The branch is chosen by thread identity: destroyApplet sets destroyThread before starting
	// it, and any other thread, such as the loader thread, takes the load branch.
	if (Thread.currentThread() == destroyThread) {
	    if (applet!=null) {
		if (appletState==APPSTATE_RUNNING) {
		    stopApplet();
		};
		try {
		    applet.destroy();
		} catch (Exception e) {
		    e.printStackTrace(System.err);
		};
		applet=null;
		appletState=APPSTATE_DESTROYED;
	    };
	    destroyThread = null;
	} else {
	    if (isSuppressed) {
		appletState=APPSTATE_SUPPRESSED;
		getParent().repaint();
		this.repaint();
	    } else {
		try {
		    String className = getParameter("java_code");
		    if (className == null) {
			className = getParameter("code");
		    };
		    // With neither code parameter set, no class is loaded and the state keeps its current
		    // value.
		    if (className != null) {
			// A code value of "com/x/Foo.class" becomes "com.x.Foo"; the suffix is stripped only
			// when a name comes before it.
			className = className.replace('/', '.');
			int nameLen = className.length();
			if (nameLen > 6 && className.startsWith(".class", nameLen - 6)) {
			    className = className.substring(0, nameLen - 6);
			};
			appletState=APPSTATE_LOADING;
			getParent().repaint();
			this.repaint();
			Class appletClass=loader.loadClass(className);
			if (appletClass!=null) {
			    applet
				=(java.applet.Applet)appletClass.newInstance();
			    // destroyApplet clears loaderThread: an applet made once the panel is destroyed
			    // is dropped, as its destroy thread may have found none to stop.
			    if (loaderThread!=Thread.currentThread()) {
				applet=null;
				appletState=APPSTATE_INTERRUPTED;
			    } else if (applet!=null) {
				appletState=APPSTATE_STOPPED;
				getParent().repaint();
				this.repaint();
                            
				// The stub is set and the applet is added hidden, sized from the width and height
				// attributes, before init() runs. startApplet then shows it because the state is
				// STOPPED.
				applet.setStub(this);
				applet.setVisible(false);
				add("Center",applet);
				getParent().validate();
				getParent().setSize(getWidthParam(),getHeightParam());
				this.setSize(getWidthParam(),getHeightParam());
				applet.resize(getWidthParam(),getHeightParam());
				context.showStatus("Initializing applet.");
				try {
				    applet.init();
				    getParent().validate();
				    getParent().setVisible(true);
				    this.setVisible(true);
				    startApplet();
				} catch (Exception e) {
				    e.printStackTrace(System.err);
				    appletState=APPSTATE_CRASHED;
				    getParent().repaint();
				    this.repaint();
				};
			    } else {
				appletState=APPSTATE_NOTFOUND;
				getParent().repaint();
				this.repaint();
			    };
			} else {
			    appletState=APPSTATE_NOTFOUND;
			    getParent().repaint();
			    this.repaint();
			};       
		    };
		    // Clearing loaderThread marks loading as done, so a later destroyApplet has nothing to
		    // interrupt.
		    loaderThread=null;
		} catch (ClassNotFoundException e) { 
		    appletState=APPSTATE_NOTFOUND;
		    getParent().repaint();
		    this.repaint();
		    e.printStackTrace(System.err);
		    loaderThread=null;
		} catch (Exception e) {
		    appletState=APPSTATE_CRASHED;
		    getParent().repaint();
		    this.repaint();
		    e.printStackTrace(System.err);
		    loaderThread=null;
		} catch (ClassFormatError e) {
		    appletState=APPSTATE_CLASSFORMATERROR;
		    getParent().repaint();
		    this.repaint();
		    e.printStackTrace(System.err);
		} catch (java.lang.Error e) {
		    appletState=APPSTATE_CRASHED;
		    getParent().repaint();
		    this.repaint();
		    e.printStackTrace(System.err);
		    loaderThread=null;
		}
	    };
	    // Runs after every outcome of the load branch, including suppression and failures, and
	    // reports the element once because inline_elm is then reset to 0.
	    if (this.context!=null && this.inline_elm!=0) { 
		this.context.setLoadingFinished(inline_elm);
		this.inline_elm=0;
	    };
	};

    }

    public void paint(java.awt.Graphics gr)
    {
	try {
	    if (appletState!=APPSTATE_UNKNOWN && appletState!=APPSTATE_RUNNING) {
		java.awt.FontMetrics fm=gr.getFontMetrics();
		String indicatorText;
	      
		switch (appletState) {
		    
		case APPSTATE_LOADING : {
		    indicatorText="Loading applet...";
		} break;
		    
		case APPSTATE_NOTFOUND : {
		    indicatorText="Applet not found.";
		} break;
		    
		case APPSTATE_STOPPED : {
		    indicatorText="Applet loaded.";
		} break;
		case APPSTATE_CRASHED : {
		    indicatorText="Applet crashed.";
		} break;
		case APPSTATE_DESTROYED : {
		    indicatorText="Applet destroyed.";
		} break;
		case APPSTATE_INTERRUPTED : {
		    indicatorText="Loading interrupted.";
		} break;
		case APPSTATE_SUPPRESSED : {
		    indicatorText="Suppressed external.";
		} break;
		case APPSTATE_CLASSFORMATERROR : {
		    indicatorText="Invalid bytecode.";
		} break;
	      
		default : {
		    indicatorText = "";
		};
		    
		};
		
		int indicatorWidth=fm.stringWidth(indicatorText);
		// The text is centered across the panel and clamped to x 0 when it is wider than the
		// panel; half the height serves as the baseline.
		int indicatorX=(getWidth()-indicatorWidth)/2;
		if (indicatorX<0) indicatorX=0;
		gr.drawString(indicatorText,
			      indicatorX,
			      getHeight()/2);
	    };
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }


    /**
     * Builds a panel through the context for contextId, puts it in a frame made by createNewFrame,
     * and starts loading before the frame is shown. The frame class name comes from a system
     * property and is turned into slash-separated form; an unset property or any other exception
     * is printed and gives null.
     */
    private static PluginPanel newPanel(int frameId,
					int contextId,
					int element_id,
					String docBase,
					String nameAttributes[],
					String valueAttributes[],
					String nameValues[],
					String valueValues[],
					boolean suppressExternal) {
	PluginPanel panel = null;
	try {
	    PluginContext context
		=PluginContextManager.getContext(contextId);
	    panel
		= context.newPanel(nameAttributes, valueAttributes,
				   nameValues, valueValues, docBase,
                                   element_id, suppressExternal);
	    String frameClassName = System.getProperty("browser.opera.frameClassName");
	    frameClassName = frameClassName.replace('.', '/');
	    
	    Frame f =  createNewFrame(frameClassName,frameId);
	    f.add(panel);
	    panel.loadApplet();
	    f.setVisible(true);
	    panel.setVisible(true);

	    panel.setFont(new Font("sans-serif", Font.PLAIN, 10));
	    panel.repaint();

	} catch (java.lang.Exception e) {
	    e.printStackTrace(System.err);
	    return null;
	};
	return panel;
    };    


    private native static Frame createNewFrame(String frameClassName, int frameID);
}

package com.opera;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Applet Panel that will house the applet. 
 *
 */
public class AppletPanel extends Panel implements AppletStub, Runnable{
	
	
	private Frame frame;
	/**
	 * Every applet lifecycle event passes through this queue, which the handler thread drains.
	 */
	private AppletEventQueue eventQueue = new AppletEventQueue();
	public final static int APPLET_DISPOSE = 0;
	public final static int APPLET_LOAD = 1;
	public final static int APPLET_INIT = 2;
	public final static int APPLET_START = 3;
	public final static int APPLET_STOP = 4;
	public final static int APPLET_DESTROY = 5;
	public final static int APPLET_RESIZE = 6;
	public final static int APPLET_QUIT = 7;
	
	/**
	 * Lifecycle state. Each event only acts when the state matches the step that should come
	 * before it, which keeps the order LOAD, INIT, START, STOP, DESTROY.
	 */
	private int appletState = APPLET_DISPOSE;
	
	private static final int
		STATUS_LOADING = 0, STATUS_LOADED = 1, STATUS_NOTFOUND = 2,
		STATUS_CLASSFORMATERROR = 3, STATUS_COULDNOTINSTANTIATE = 4,
		STATUS_CRASHED = 5, STATUS_STOPPED = 6, STATUS_DESTROYED = 7,
		STATUS_DISPOSED = 8, STATUS_SUPPRESSED = 9, STATUS_RUNNING = 10;

    /**
     * Indexed by the STATUS_ constants, so the order must match them. A null entry, for RUNNING,
     * means nothing is painted.
     */
    private static final String[] statusMessages =
    {
        "Loading Applet...", "Applet loaded.", "Applet not found.",
        "Invalid bytecode.", "Could not instantiate.", "Applet crashed.",
        "Applet stopped.", "Applet destroyed.", "Applet disposed.", 
		"Applet suppressed.", null
    };
    
	private int status = STATUS_LOADING;
	private boolean dontLoad = false;
    
	
    private Thread handlerThread;
	private Thread loaderThread;
    private Thread destroyThread;
	
	private AppletClassLoader appletLoader;
	private AppletContext appletContext;

	private int inlineElement = 0;
	private boolean suppressExternal = false;
	
    private URL codeBase;
    private URL documentBase;
    private URL realDocBase;
    
    private String archive;
    private Hashtable appletParams;
    private Hashtable appletAttributes;
    /**
     * Used when the width or height attribute is absent or no number, such as "100%".
     */
    private final int defaultWidth = 150;
    private final int defaultHeight = 150;
    private Dimension currentSize = new Dimension(defaultWidth, defaultHeight);
	
	private Applet applet;
	
	public Applet getApplet()
	{
		return applet;
	}

	protected boolean usesLoader(AppletClassLoader loader)
	{
		return appletLoader == loader;
	}
	
	
	/**
	 * java_code takes precedence over code. Slashes become dots and a trailing ".class" is
	 * removed, e.g. "a/B.class" gives "a.B". A bare ".class" of length 6 is left as it is.
	 */
	private String getClassName()
	{
		String className = null;
		String value = getParameter("java_code");
		if(value == null)
			value = getParameter("code");
		if(value != null)
		{
			value = value.replace('/', '.');
			value = value.trim();
			int length = value.length();
			if(length > 6 && value.startsWith(".class", length - 6))
				className = value.substring(0, length - 6);
			else
				className = value;
		}
		return className;
	}
	
	
	/**
	 * For QUIT, waits up to 5 seconds for the handler thread to finish before releasing the class
	 * loader.
	 */
	void sendEvent(AppletEvent event) 
	{		
		eventQueue.enqueue(event);
		if(event.getId() == APPLET_QUIT) 
		{
			if(handlerThread != null) 
			{
				try
				{
					handlerThread.join(5000);
				} catch(InterruptedException ex) 
				{
				}
			}
			if(appletLoader != null) 
			{
				appletLoader.release();
				appletLoader = null;
			}
		}
	}
	
	
	protected AppletEvent getNextEvent() throws InterruptedException 
	{
		// Waits while the queue is empty and checks again after each wake-up, holding the queue's
		// lock from the check to the wait so that no enqueue falls between them.
		synchronized(eventQueue)
		{
			while(eventQueue.isEmpty())
			{
				eventQueue.wait();
			}
			return eventQueue.dequeue();
		}
	}
	
	
	private int getWidthParam()
	{
		if(appletAttributes != null)
		{
			String value = (String)appletAttributes.get("width");
			try
			{
				if(value != null)
					return new Integer(value).intValue();
			} catch(NumberFormatException ignore)
			{
			}
		}
		
		return defaultWidth;
	}
	
	private int getHeightParam()
	{
		if(appletAttributes != null)
		{
			String value = (String)appletAttributes.get("height");
			try
			{
				if(value != null)
					return new Integer(value).intValue();
			} catch(NumberFormatException ignore)
			{
			}
		}
		
		return defaultHeight;
	}
	
	AppletPanel(String[] attr_keys, String[] attr_values, String[] param_keys, String[] param_values, 
	String docBaseURLString, int contextId, int inlineElement, boolean suppressExternalCodebase){
		
		this.inlineElement = inlineElement;
		this.suppressExternal = suppressExternalCodebase;
		
        // get the applet context from the context manager
		appletContext = AppletContextManager.getContext(contextId);
		appletContext.addPanel(this);
 
		// turn "file://localhost/" into "file:///"
		if(docBaseURLString.startsWith("file://localhost/")){
			docBaseURLString = "file://" + docBaseURLString.substring(16);
		}

		// Populate the table with applet parameters.
		appletParams = new Hashtable();
		// Keys are lowercased and the first occurrence wins; later duplicates are ignored.
		for(int i=0; i < param_keys.length; i++){
			String key = param_keys[i].toLowerCase();
			if(!appletParams.containsKey(key))
				appletParams.put(key, param_values[i]);
		}
		
		// Populate the table of applet attributes.
		appletAttributes = new Hashtable();
		for(int i=0; i < attr_keys.length; i++){
			String key = attr_keys[i].toLowerCase();
			if(!appletAttributes.containsKey(key))
				appletAttributes.put(key, attr_values[i]);
		}

        // Set the document base URL.
        try
		{
            documentBase = new URL(docBaseURLString);
        } catch(MalformedURLException mue){
        }

        // Set the code base. If the code base is not supplied as a parameter then
        // set it to equal the document base.

        String codeBasePath = getParameter("java_codebase");
		if(codeBasePath == null)
			codeBasePath = getParameter("codebase");
		
		if(codeBasePath != null)
		{
			// turn "file://localhost/" into "file:///"
			if(codeBasePath.startsWith("file://localhost/")){
				codeBasePath = "file://" + codeBasePath.substring(16);
			}
			
			// A trailing slash makes the code base resolve as a directory rather than replacing
			// its last path segment.
			if(!codeBasePath.endsWith("/"))
				codeBasePath += "/";
			try
			{
				codeBase = new URL(documentBase, codeBasePath);
			} catch(MalformedURLException ignore)
			{
			}
        }

		// documentBase is null if the URL was malformed, and this line then throws.
		String docBaseFilePath = documentBase.getFile();
        // find the last '/' in the document base
        int end = docBaseFilePath.lastIndexOf('/');
        // if '/' is found
        if(end >= 0 && end < docBaseFilePath.length() - 1){
            // try to get path without file name
            try
			{
                realDocBase = new URL(documentBase, docBaseFilePath.substring(0, end + 1));
            } catch(MalformedURLException mue1)
			{
                // Will end up with no realDocBase ( null )
                mue1.printStackTrace(System.err);
            }
        }
        // if realDocBase is null, set it to the document base
        if(realDocBase == null) realDocBase = documentBase;

        // if the codeBase is null set it to realDocBase (path with the filename removed if one was specified).
        if(codeBase == null) codeBase = realDocBase;

        // Set the 'archive' variable to a comma separated list of the jar files for the archive. If the archive parameter is 
        // not defined then it is set to null.
        archive = getParameter("java_archive");
		if(archive == null)
			archive = getParameter("archive");
		
        // cache_archive jars are added after the archive list and become part of the loader key.
        if(getParameter("cache_archive") != null)
		{
            // append the cached archives to the archive list
            if(archive != null)
                archive += "," + getParameter("cache_archive");
            else
                archive = getParameter("cache_archive");
        }

		// default values
        setFont(new java.awt.Font("sans-serif",java.awt.Font.PLAIN,11));
        setBackground(new java.awt.Color(200,200,200));
		setLayout(new BorderLayout());
	
	}
	
    void startHandler()
    {
        // The loader is shared through the cache and marked in use with grab. It is released when
        // the QUIT event is handled.
        appletLoader = getClassLoader(codeBase, realDocBase, archive);
		appletLoader.grab();
		ThreadGroup threadGroup = appletLoader.getThreadGroup();
		handlerThread = new Thread(threadGroup, this);
// Setting the context class loader needs permission, so it runs privileged.
AccessController.doPrivileged(new PrivilegedAction(){
	public Object run() {
		handlerThread.setContextClassLoader(appletLoader);
		return null;
	}
});
		handlerThread.start();
	}

    void setFrame(Frame currframe)
    {
        frame = currframe;
    }
	
	/**
	 * Runs on a separate thread and waits only 10 ms, so an applet stuck in stop or destroy cannot
	 * block the caller. The frame is torn down no matter what.
	 */
	void destroy()
    {
		// send destroy event
		// we have to do this in a separate thread so that we don't get
        // blocked if the applet lock up (e.g. "while(true){}" in stop/destroy)
        destroyThread = new Thread(this);
		destroyThread.start();
		// wait no more than 10ms for the destroy thread
		try {
			destroyThread.join(10);
		} catch(InterruptedException ignore){
		}
		if(appletContext != null)
			appletContext.removePanel(this);
		appletContext = null;
		frame.removeAll();
		frame.dispose();
		frame = null;
	}

    /**
     * One Runnable serves three threads; the thread identity decides which role runs.
     */
    public void run()
    {
        Thread currentThread = Thread.currentThread();
        if(currentThread == loaderThread)
		{
            runLoaderThread();
        } else if(currentThread == handlerThread)
		{
            runHandlerThread();
        } else if(currentThread == destroyThread)
		{
            runDestroyThread();
        }
    }

    private void stopLoading()
    {
        dontLoad = true;
        // Interrupting the loader thread lets a load that is still blocked be abandoned. The field
        // is read once, as the handler thread clears it when the load ends.
        Thread loading = loaderThread;
        if (loading != null) loading.interrupt();
    }

    private void runDestroyThread()
    {
        stopLoading();
        sendEvent(new AppletEvent(APPLET_STOP));
        sendEvent(new AppletEvent(APPLET_DESTROY));
        sendEvent(new AppletEvent(APPLET_DISPOSE));
        sendEvent(new AppletEvent(APPLET_QUIT));
    }
	
    /**
     * Sets appletState to LOAD only on success. Every failure sets DISPOSE with a status that
     * paint shows.
     */
    private void runLoaderThread()
	{
		String className = getClassName();
		
		// Try to load applet
		if(className != null) {
			try {
				Class clazz = appletLoader.loadClass(className);
				status = STATUS_LOADED;
				applet = (Applet) clazz.newInstance();
				applet.setStub(this);
				applet.setVisible(false);
				add("Center", applet);
				applet.validate();
				appletState = APPLET_LOAD;
			} catch(ClassNotFoundException e1) {
				appletState = APPLET_DISPOSE;
				status = STATUS_NOTFOUND;
				repaint();
				e1.printStackTrace(System.err);
			} catch(ClassFormatError e2) {
				appletState = APPLET_DISPOSE;
				status = STATUS_CLASSFORMATERROR;
				repaint();
				e2.printStackTrace(System.err);
			} catch(Exception e3) {
				appletState = APPLET_DISPOSE;
				status = STATUS_COULDNOTINSTANTIATE;
				repaint();
				e3.printStackTrace(System.err);
			}
		}
	}
	

	private void runHandlerThread(){
		
		
		
		// The outer loop restarts event handling after any unexpected exception. Only QUIT exits.
		while(true){
		try{
			while(true){
				AppletEvent event = getNextEvent();
				try{ 
					switch(event.getId()){
						case APPLET_QUIT:
							return;
							
						case APPLET_LOAD:
							// A LOAD event is ignored unless the panel is in its initial or
							// disposed state.
							if(appletState != APPLET_DISPOSE)
								break;
							status = STATUS_LOADING;
							
							// Any code URL that is not a file URL blocks loading.
							if(suppressExternal && !dontLoad && appletLoader != null){
								// Suppress applets whose code comes from anywhere other than local files
								URL[] urls = appletLoader.getURLs();
								for(int i = 0; i < urls.length; i++){
									if(urls[i] != null && !"file".equals(urls[i].getProtocol())) {
										appletState = APPLET_DISPOSE;
										status = STATUS_SUPPRESSED;
										dontLoad = true;
										repaint();
										break;
									}
								}
							}
									
							repaint();

							if(!dontLoad) 
							{
								loaderThread = new Thread(this);
								loaderThread.start();
								// The load runs on a separate thread but is joined, so events are
								// still processed one at a time.
								loaderThread.join();
								loaderThread = null;
								repaint();
							}
							break;
									
						case APPLET_INIT:
							try 
							{
								if(appletState == APPLET_LOAD)
								{
									if(applet != null)
									{
										currentSize.setSize(getWidthParam(), getHeightParam());
										applet.resize(currentSize);
										applet.setSize(currentSize);
										applet.init();
										validate();
										applet.setVisible(true);
									}
									appletState = APPLET_INIT;
								}
							} catch(Exception initException) 
							{
								appletState = APPLET_DISPOSE;
								status = STATUS_CRASHED;
								repaint();
								initException.printStackTrace(System.err);
							}
							break;
									
						case APPLET_START:
							try 
							{
								if(appletState == APPLET_INIT)
								{
									if (applet != null)
									{
										applet.start();
										validate();
										applet.setVisible(true);
									}
									appletState = APPLET_START;
									status = STATUS_RUNNING;
									repaint();
								}
							}catch (Exception t)
							{
								appletState = APPLET_STOP;
								status = STATUS_CRASHED;
								repaint();
								t.printStackTrace(System.err);				
							}
							// tell the applet context that the applet has finished loading
							appletContext.setLoadingFinished(inlineElement);
							break;
									
						case APPLET_STOP:
							try {
								if(appletState == APPLET_START)
								{
									appletState = APPLET_STOP;
									if(applet != null)
									{
										applet.stop();
									}
									status = STATUS_STOPPED;
									repaint();
								}
							} catch(Exception stopException)
							{
								status = STATUS_CRASHED;
								repaint();
								stopException.printStackTrace(System.err);
							}
							break;
									
						case APPLET_DESTROY:
							try 
							{
								if(appletState == APPLET_STOP)
								{
									appletState = APPLET_DESTROY;
									if(applet != null)
									{
										applet.destroy();
									}
									status = STATUS_DESTROYED;
									repaint();
								}
							} catch(Exception e) 
							{
								status = STATUS_CRASHED;
								repaint();
								e.printStackTrace(System.err);
							}
							break;
									
						case APPLET_DISPOSE:
							applet = null;
							status = STATUS_DISPOSED;
							repaint();
							break;
									
						case APPLET_RESIZE:
							{
								Dimension newSize = (Dimension)event.getParameter();
								
								if((newSize != null) && !newSize.equals(currentSize))
								{
								
									currentSize.setSize(newSize);
									// Stores the new size back into the attributes, so a later
									// INIT uses the resized values.
									appletAttributes.put("width", String.valueOf((int)newSize.getWidth()));
									appletAttributes.put("height", String.valueOf((int)newSize.getHeight()));
									Frame frame = (Frame) getParent();
									if(frame != null)
										frame.setSize(currentSize);
									setSize(currentSize);
									if(applet != null)
										applet.setSize(currentSize);
									validate();
								}
							}
							break;
									
						default:
					}
				}catch (Exception ex){
					ex.printStackTrace(System.err);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
		}
	}
	
	
	public void paint(Graphics g) {
		try{
			String message = statusMessages[status];
			if(message != null){
				// Center the message horizontally
				int x_pos = (getWidth() - g.getFontMetrics().stringWidth(message)) / 2;
				// Clamped to 0 when the text is wider than the panel.
				if(x_pos < 0) x_pos = 0; // Text will go off to the right of the view.
				g.drawString(message, x_pos, getHeight()/2);
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
    }
	
	public void appletResize(int new_width, int new_height){
	}
	
	public java.applet.AppletContext getAppletContext(){
		return appletContext;
	}
	
	public URL getCodeBase(){
		return codeBase;
	}
	
	public URL getDocumentBase(){
		return documentBase;
	}
	
	public String getParameter(String name){
		// Parameters take precedence over tag attributes; names are matched without regard to
		// case.
		String value = (String)appletParams.get(name.toLowerCase());
		if(value == null)
			value = (String)appletAttributes.get(name.toLowerCase());	
		return value;
	}

	public boolean isActive() {
		return appletState == APPLET_START;
	}

	/**
	 * Hashtable containing the applets classloaders, keyed by code base and archive list.
	 */
	private static Hashtable classLoaders = new Hashtable();

	/**
	 * Maximum number of earlier used class loaders kept cached.
	 * @see AppletClassLoader#getUsageCount()
	 * @see com.opera.AppletPanel#classLoaders
	 */
	private static int noRefMax = 10;
	
	/**
	 * List of class loaders for applets that are not referenced any more.
	 * The count of these loaders is limited by the noRefMax value.
	 * When noRefMax is reached older class loaders are removed first from classLoaders.
	 * @see com.opera.AppletPanel#noRefMax
	 */
	private static Vector noRefLoaders = new Vector();

	/**
	 * Set the maximum size of the classloader cache.
	 * @param size number of entries in cache.
	 */
	protected static void setClassLoaderCacheSize(int size){
		// A negative size is treated as 0, which disables caching of unused loaders.
		if(size < 0)
			size = 0;
		noRefMax = size;
	}
	
	/**
	 * Get the class loader for the applet parameters.
	 * If the loader does not exist then a new one will be returned.
	 * @param codeBase URL of the code base.
	 * @param documentBase URL of the document base.
	 * @param archive comma separated list of jar files.
	 * @return a AppletClassLoader
	 */
	static AppletClassLoader getClassLoader(URL codeBase, URL documentBase, String archive){
		AppletClassLoader loader;
		
		// Use the codeBase and the archive jar files as cache key
		String key = codeBase.toString();
		if(archive != null)
			key += "," + archive.trim();

		loader = (AppletClassLoader)classLoaders.get(key);
		if(loader == null){
			loader = new AppletClassLoader(codeBase, key);
			
			// add the jars to the class loader
			if(archive != null)
			{
				StringTokenizer tokenizer = new StringTokenizer(archive,",",false);
				while(tokenizer.hasMoreTokens()){
					String jarName = tokenizer.nextToken().trim();
					try{
						loader.addJar(new URL(codeBase, jarName));
					}catch(IllegalArgumentException e){
						e.printStackTrace(System.err);
					}catch(MalformedURLException e){
						e.printStackTrace(System.err);
					}
				}
			}
			classLoaders.put(key, loader);
		}else{
			// remove the classloader from the earlier use cache
			noRefLoaders.remove(loader);
		}
		return loader;
	}
	
	/**
	 * Put a class loader that is no longer in use into the cache of unused loaders.
	 * If caching is disabled the loader is removed from the table of classloaders;
	 * if the cache is full the oldest cached loader is dropped.
	 * @param loader AppletClassLoader to be cached.
	 */
	static void cacheClassLoader(AppletClassLoader loader){
		// Eviction is FIFO: with the limit at 10, adding an 11th loader drops the one added first
		// from both tables.
		if(noRefMax <= 0) {
			classLoaders.remove(loader.getKey());
		}else{
			// remove the oldest entry when too many stored.
			if(noRefLoaders.size() >= noRefMax){
				classLoaders.remove(((AppletClassLoader)noRefLoaders.get(0)).getKey());
				noRefLoaders.remove(0);
			}
			noRefLoaders.add(loader);
		}
	}

	static void clearClassLoaderCache(){
		for(Iterator i = classLoaders.values().iterator(); i.hasNext();){
			// Only loaders that nobody is using are removed.
			if(((AppletClassLoader)i.next()).getUsageCount() == 0)
				i.remove();
		}
		// The unused list keeps only loaders still in the table, so a later eviction cannot remove
		// the key of a newer loader.
		noRefLoaders.retainAll(classLoaders.values());
	}

	/**
	 * Debug: print information about class loaders in the cache.
	 */
	static void printClassLoaders(){
		AppletClassLoader loader;
		System.out.println("Classloaders:");
		for(Iterator i = classLoaders.values().iterator(); i.hasNext();){
			loader =  (AppletClassLoader)i.next();
			System.out.println(loader.getKey());
		}
	}
	
	
}

/*
 * Sets up and tears down the browser's applet runtime through one lazily created instance.
 * initialiseAppletEnv must run first: it records the main thread, creates the console, applies the
 * given system properties, installs a security manager and reads the frame and audio class names.
 * newApplet then asks native code for a frame, builds an AppletPanel in it and queues load, init
 * and start events. Resize, destroy and document deletion are passed on to the panel or to
 * AppletContextManager.
 */
package com.opera;

import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AllPermission;

/**
 * Class responsible for managing the JVM's applet services.
 *
 */
class AppletManager {
	
	private Thread mainThread;
	private Thread profilerServerThread;
	private JavaConsole console;
	private String audioClipClassName;
	/**
	 * Slash-separated class name passed to native code each time an applet frame is created; null
	 * if the property was unset.
	 */
	private String embedFrameClassName;
	private static AppletManager instance;
	
	private AppletManager(){	
	}
	
	private void stopSoundDispatcher(){
		
		
		// Climbs to the root group so that threads in any group, such as the sound dispatcher, are
		// enumerated.
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while(group.getParent() != null)
			group = group.getParent();
		Thread[] threads = new Thread[group.activeCount()];
		int nbr = group.enumerate(threads);
		for(int i = 0; i < nbr; ++i)
		{
			Thread thread = threads[i];
			// Only the first thread with exactly this name is interrupted.
			if(thread.getName().equals("Java Sound event dispatcher"))
			{
				thread.interrupt();
				break;	
			}
		}
	}
	
	private void destroy()
	{
		stopSoundDispatcher();
		// Both fields are nulled after release, so a second call skips the console and profiler
		// steps.
		if(console != null)
		{
			console.dispose();
			console = null;
		}
		
		if(profilerServerThread != null)
		{
			profilerServerThread.interrupt();
			profilerServerThread = null;
		}
	}
	
	
	static AppletManager getInstance(){
		if(instance == null)
			instance = new AppletManager();
		return instance;
	}
	
	static void destroyInstance()
	{
		// Clearing the field makes the next getInstance call build a fresh instance with no
		// console and no recorded main thread.
		instance.destroy();
		instance = null;
	}
	
	
	protected String getAudioClipClassName(){
		return audioClipClassName;
	}
	
	protected String getEmbeddedFrameClassName(){
		return embedFrameClassName;
	}
	
	void showConsole(boolean flag) {
		if(console != null)
			console.setVisible(flag);
		
	}

	
    
	boolean isInMainThread() {
		// False until initialiseAppletEnv has recorded the calling thread.
		return Thread.currentThread() == mainThread;
	}


	
	void initialiseAppletEnv(String[] systemPropertyList) 
		throws SecurityException
	{
		mainThread = Thread.currentThread();
		
		console = new JavaConsole();
		
		
		String runprof = System.getProperty("browser.opera.runprofiler");
		// The profiler is loaded by name, so any failure is only logged and initialisation carries
		// on.
		if(runprof != null && runprof.equals("true"))
		{
			try{
				Class klass = Class.forName("com.opera.ProfilerServer");
				Constructor constructor = klass.getConstructor((Class[])null);
				Runnable profilerServer = (Runnable)constructor.newInstance((Object[])null);
				profilerServerThread = new Thread(profilerServer);
				profilerServerThread.start();
			}catch(Throwable error){
				System.err.println("Couldn't start profiler server due to following exception:");
				error.printStackTrace(System.err);
			}
		}
	
		try{
			Class cls = Class.forName("sun.plugin.security.JDK11ClassFileTransformer");
			Method method = cls.getMethod("init",(Class[])null);
			method.invoke(null,(Object[])null);
		}catch(Throwable ignore){
		}
		
		// Entries are read as key, value pairs; with a length of 5, two pairs are set and the last
		// entry is ignored.
		for(int i=0; i<systemPropertyList.length/2; i++){
				System.setProperty(systemPropertyList[i*2], systemPropertyList[i*2+1]);
		}
		
		
		// Install the security manager explicitly and check that one is in place
        System.setSecurityManager(new SecurityManager());
		
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
		{
			sm.checkPermission(new AllPermission());	
		}
		 
		if("true".equals(System.getProperty("browser.opera.useStreamHandler"))){
			URL.setURLStreamHandlerFactory(new StreamHandlerFactory());
		}
		
		// configure caching of images and audio clips
		AppletContext.setCachePolicy(Boolean.valueOf(System.getProperty("browser.opera.useImageCache", "true")),
									Boolean.valueOf(System.getProperty("browser.opera.useAudioCache", "true")));

		// set the classloader cache size
		try{
			// A value that is not an integer leaves the cache size unchanged;
			// setClassLoaderCacheSize turns negatives into 0.
			AppletPanel.setClassLoaderCacheSize(Integer.parseInt(System.getProperty("browser.opera.classLoaderCacheSize", "10")));
		}catch(NumberFormatException ignore){
		}
		
		// get the audio clip class name
		audioClipClassName = System.getProperty("browser.opera.audioClipClassName");
		
		embedFrameClassName = System.getProperty("browser.opera.frameClassName");
		if(embedFrameClassName != null){
			// For example a.b.Frame becomes a/b/Frame before reaching createNewFrame.
			embedFrameClassName = embedFrameClassName.replace('.','/');
		}

	}
	
	private native Frame createNewFrame(String className, int frameId);

	AppletPanel newApplet(
		int frameId,
		String[] attr_keys,
		String[] attr_values,
		String[] param_keys,
		String[] param_values,
		String docBase,
		int contextId,
		int inlineElement,
	    boolean suppressExternalCodebase)
	{
		Frame frame = createNewFrame(embedFrameClassName, frameId);
		// A null frame from native code means no applet is created, and the caller gets null.
		if(frame == null)
			return null;
		
		AppletPanel handler = new AppletPanel(attr_keys, attr_values, param_keys, param_values, 
											docBase, contextId, inlineElement, suppressExternalCodebase);
		frame.add(handler);
		frame.setVisible(true);
		
		handler.setFrame(frame);
		handler.setVisible(true);
		
		// The handler thread handles LOAD, INIT and START in this order, and each stage acts only
		// if the previous one succeeded.
		handler.startHandler();
		handler.sendEvent(new AppletEvent(AppletPanel.APPLET_LOAD));
		handler.sendEvent(new AppletEvent(AppletPanel.APPLET_INIT));
		handler.sendEvent(new AppletEvent(AppletPanel.APPLET_START));
		return handler;
	}
	
	
	
	void resizeApplet(AppletPanel applet, int w, int h)
	{
		Dimension size = applet.getSize();
        // Only a real size change is queued; the handler thread applies it and rewrites the width
        // and height attributes.
        if (size.getWidth() != w || size.getHeight() != h)
        {
        	applet.sendEvent(new AppletEvent(AppletPanel.APPLET_RESIZE, new Dimension(w, h)));
		}
	}
	
	
	void destroyApplet(AppletPanel applet){
		try
        {
            applet.destroy();
        } catch(Exception e)
        {
			// Don't let a failing destroy affect the other applets
            e.printStackTrace(System.err);
        }
	}
	
	
	void deleteDocument(int documentId){
		AppletContextManager.deleteDocument(documentId);
	}

}

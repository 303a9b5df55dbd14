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
import java.lang.reflect.Constructor;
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
 * An applet context objects are returned from getAppletContext() methods of
 * applets. The applet context is like browser context in which an applet runs.
 * Its interface gives the applet the ability to query or alter it.
 * 
 * @see java.applet.Applet
 */

public class AppletContext implements java.applet.AppletContext
{
	/**
	 * The panels of this document. All access goes through a lock on the set.
	 */
	private HashSet panels = new HashSet();

	// switches to turn on or off image and audio caching.
	// these switches are static which means that all
	// applets will get the same types of caching.
	private static boolean useAudioCache = false;
	/**
	 * Values are SoftReferences, so the GC may clear an entry and the clip is then created again.
	 */
	private Hashtable audioCache = new Hashtable();
	private static boolean useImageCache = false;
	private Hashtable imageCache = new Hashtable();

	/**
	 * Sets the cache usage.
	 * <p>
	 * 
	 * @param images
	 *            True if images are to be cached, otherwise false.
	 * @param audio
	 *            True if audio clips are to be cached, otherwise false.
	 */
	static protected void setCachePolicy( boolean images, boolean audio)
	{
		useImageCache = images;
		useAudioCache = audio;
	}

	private AppletClassLoader lcClassLoader = null;

	/**
	 * One loader per context, built with the code base as both code and document base and no
	 * archive. It is grabbed once and released in documentDeleted.
	 */
	AppletClassLoader getLCClassLoader( URL codeBase)
	{
		try
		{
			if( lcClassLoader == null) {
				lcClassLoader = AppletPanel.getClassLoader(codeBase, codeBase, null);
				lcClassLoader.grab();
			}
		} catch( Exception e) {
			e.printStackTrace(System.err);
		}

		return lcClassLoader;
	}

	private int documentPtr;

	int getDocumentPtr()
	{
		return this.documentPtr;
	}

	/**
	 * A pointer of 0 marks the document as gone, and the native calls below are skipped from then
	 * on.
	 */
	void documentDeleted() {
		documentPtr = 0;
		
		if (lcClassLoader != null) {
			lcClassLoader.release();
			lcClassLoader = null;
		}
	}

	/**
	 * Creates an applet context for the provided document.
	 */
	protected AppletContext( int documentPtr)
	{
		this.documentPtr = documentPtr;
	}

	protected void addPanel( AppletPanel panel)
	{
		synchronized( panels) {
			panels.add( panel);
		}
	}

	protected void removePanel( AppletPanel panel)
	{
		synchronized( panels) {
			if( panel != null)
				panels.remove( panel);
		}
	}

	protected boolean usesLoader( AppletClassLoader loader)
	{
		// Lock has already been grabbed for AppletContextManager;
		if( lcClassLoader == loader)
			return true;

		synchronized( panels)
		{
			Iterator i = panels.iterator();
			while( i.hasNext()) {
				AppletPanel ap = (AppletPanel) i.next();
				if( ap.usesLoader( loader))
					return true;
			}
		}

		return false;
	}

	/**
	 * Does nothing without a security manager. Otherwise it throws SecurityException if the URL's
	 * permission, or the host and port as a fallback, is denied. openConnection does not connect.
	 */
	private static void checkConnect( URL url)
	{
		SecurityManager security = System.getSecurityManager();
		if( security != null) {
			try {
				Permission perm = url.openConnection().getPermission();
				if( perm != null) {
					security.checkPermission( perm);
				} else {
					security.checkConnect( url.getHost(), url.getPort());
				}
			} catch( java.io.IOException e) {
				security.checkConnect( url.getHost(), url.getPort());
			}
		}
	}

	/**
	 * Notifies the browser that the applet's document has finished loading.
	 */
	protected void setLoadingFinished( int inlineElement)
	{
		// Skipped once the document is deleted or when no inline element was given.
		if( documentPtr != 0 && inlineElement != 0)
			nativeSetLoadingFinished( documentPtr, inlineElement);
	}

	private native void nativeSetLoadingFinished( int documentPtr, int inlineElement);

	native JSObject getJSWindow();

	/**
	 * Returns an applet currently running in the specified name.
	 * <p>
	 * This method lets an application access objects by names. If the specified
	 * applet is not found null is returned.
	 * <p>
	 * 
	 * @return the applet in the applet context matching the specified name
	 * @param name
	 *            Applet name.
	 */
	public Applet getApplet( String name)
	{
		// The name must not be null. It is matched without regard to case against each panel's
		// "name" parameter or attribute.
		String n = name.toLowerCase();
		synchronized( panels)
		{
			Iterator i = panels.iterator();
			while( i.hasNext()) {
				AppletPanel ap = (AppletPanel) i.next();
				String ename = ap.getParameter( "name");
				if( ename != null && n.equals( ename.toLowerCase()))
					return ap.getApplet();
			}
		}

		return null;
	}

	/**
	 * Returns an enumeration of the current applets in the client machine.
	 */
	public Enumeration getApplets()
	{
		Vector applets = new Vector();
		synchronized( panels)
		{
			Iterator i = panels.iterator();
			while( i.hasNext()) {
				AppletPanel ap = (AppletPanel) i.next();
				// An entry may be null for a panel whose applet is not loaded yet or was disposed.
				applets.addElement( ap.getApplet());
			}
		}

		return applets.elements();
	}

	/**
	 * Returns an AudioClip object specified by a URL. The clip is created with
	 * the audio clip class configured in the AppletManager.
	 * 
	 * @param url
	 *            an absolute URL giving the location of the audio clip
	 * @return an AudioClip object
	 */
	public AudioClip getAudioClip( final URL url)
	{
		checkConnect(url);

		// The lock is held through creation, so callers for the same URL share one cache lookup
		// and store.
		synchronized( audioCache) {
			AudioClip clip = null;
			if( useAudioCache) {
				SoftReference myRef = (SoftReference) audioCache.get( url);
				if( myRef != null)
					clip = (AudioClip) myRef.get();
			}

			if( clip == null) {
				clip = (AudioClip) AccessController.doPrivileged( new PrivilegedAction() {
					public Object run()
					{
						try {
							// The clip class is found by name and must have a public constructor
							// taking a URL. Any failure is printed and yields null.
							Class clipClass = Class.forName( AppletManager.getInstance().getAudioClipClassName());
							Constructor cons = clipClass.getConstructor( new Class [] { Class.forName( "java.net.URL")});
							AudioClip clip = (AudioClip) cons.newInstance( new Object [] { url});
							if( useAudioCache && clip != null)
								audioCache.put( url, new SoftReference( clip));

							return clip;
						} catch( Exception e) {
							e.printStackTrace(System.err);
						}
						return null;
					}
				});
			}

			return clip;
		}
	}

	/**
	 * Returns the image at the given URL, loaded through the context class
	 * loader when the URL lies below its code base. Caching policy can be
	 * configured through setting the policy.
	 * 
	 * @param url
	 *            an absolute URL giving the base location of the image
	 * @return the image at the specified URL
	 */
	public Image getImage( final URL url)
	{
		// Assumes the caller's context class loader is an AppletClassLoader; otherwise
		// ClassCastException is thrown before any check.
		AppletClassLoader cl = (AppletClassLoader) java.lang.Thread.currentThread().getContextClassLoader();

		checkConnect(url);

		synchronized( imageCache) {
			Image image = null;
			if( useImageCache) {
				SoftReference myRef = (SoftReference) imageCache.get( url);
				if( myRef != null )
					image = (Image) myRef.get();
			}

			if( image == null) {
				try {
					String codeBase = cl.getCodeBase().toString();
					String urlStr = url.toString();
					if( urlStr.indexOf(codeBase) == 0) {
						String name;
						if( urlStr.charAt(codeBase.length()) == '/')
							name = urlStr.substring(codeBase.length()+1);
						else
							name = urlStr.substring(codeBase.length());
						InputStream is = cl.getResourceAsStream(name);
						if( is != null) {
							BufferedInputStream in = new BufferedInputStream(is);
			
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							byte[] temp = new byte[8192];
							int len;
							// closed also when a read fails
							try {
								while((len = in.read(temp,0,temp.length)) != -1) {
									out.write(temp,0,len);
								}
							} finally {
								in.close();
							}
			
							byte[] buffer = out.toByteArray();
			
							// An empty resource falls back to loading from the URL.
							if (buffer != null && buffer.length > 0)
								image = Toolkit.getDefaultToolkit().createImage(buffer);
						}
					}
				} catch( Exception e) {
					e.printStackTrace(System.err);
				}

				if( image == null)
					image = Toolkit.getDefaultToolkit().createImage( url);

				if( useImageCache && image != null)
					imageCache.put( url, new SoftReference( image));
			}

			return image;
		}
	}

	/**
	 * Requests that the browser show the Web page indicated by the url
	 * argument in the "_top" target.
	 * <p>
	 * 
	 * @param url
	 *            the specified URL
	 */
	public void showDocument( URL url)
	{
		showDocument( url, "_top");
	}

	/**
	 * Requests that the browser show the Web page indicated by the url
	 * argument in the given target.
	 * <p>
	 * 
	 * @param url
	 *            the specified URL
	 * @param target
	 *            the target window
	 */
	public void showDocument( URL url, String target)
	{
		showDocument( url.toString(), target);
	}

	/**
	 * Requests that the browser show the Web page indicated by the url
	 * argument in the given target.
	 * <p>
	 * 
	 * @param url
	 *            the specified URL
	 * @param target
	 *            the target window
	 */
	private native void showDocument( String url, String target);

	/**
	 * Requests that the argument string be displayed in the "status window"
	 * of the document, if the document still exists.
	 * <p>
	 * 
	 * @param status
	 *            a string to display in the status window
	 */
	public void showStatus( String status)
	{
		if( documentPtr != 0)
			showStatus( documentPtr, status);
	}

	private native void showStatus( int documentPtr, String status);

	/**
	 * Not supported; the stream is ignored.
	 * <p>
	 * 
	 * @param key
	 *            key to be associated with the stream.
	 * @param stream
	 *            stream to be associated with the specified key.
	 */
	public void setStream( String key, InputStream stream) throws IOException
	{
	}

	/**
	 * Not supported; always returns null.
	 * <p>
	 * 
	 * @param key
	 *            key whose associated stream is to be returned.
	 */
	public InputStream getStream( String key)
	{
		return null;
	}

	/**
	 * Not supported; always returns null.
	 * <p>
	 */
	public Iterator getStreamKeys()
	{
		return null;
	}

	/**
	 * When the count drops to 0, the context is removed from AppletContextManager.
	 */
	private int refMac = 0;

	void incRefMac()
	{
		refMac++;
	}

	void decRefMac() {
		if( (--refMac) == 0) {
			AppletContextManager.deleteContext( this);
		}
	}
}

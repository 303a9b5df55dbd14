package com.opera;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class maintains a list of documents and their applet contexts.
 */
class AppletContextManager
{
	/**
	 * One context per document, keyed by the document pointer as an Integer.
	 */
	private static Hashtable contexts = new Hashtable();

	// Returns the applet context for the specified document pointer.
	//
	static AppletContext getContext( int documentPtr)
	{
		// Get and create happen under one lock, so concurrent callers get the same context.
		synchronized( contexts) {
			AppletContext ac = (AppletContext) contexts.get( new Integer( documentPtr));

			if( ac == null) {
				ac = new AppletContext( documentPtr);
				contexts.put( new Integer( documentPtr), ac);
			}

			return ac;
		}
	}

	// Delete the specified applet context.
	//
	static void deleteContext( AppletContext context)
	{
		synchronized( contexts) {
			contexts.remove( new Integer( context.getDocumentPtr()));
		}
	}

	// Delete the applet context for the specified document.
	//
	static void deleteDocument( int documentPtr)
	{
		// The context is unregistered before documentDeleted zeroes its pointer and releases its
		// loader.
		synchronized( contexts) {
			AppletContext context = (AppletContext) contexts.get( new Integer( documentPtr));
			if (context != null) {
				deleteContext( context);
				context.documentDeleted();
			}
		}
	}

	// Retrieve document ptr for the applet context associated with the classloader.
	//
	protected static int getDocumentPtrFromClassLoader( AppletClassLoader loader)
	{
		// Panel locks are taken while holding the contexts lock. Returns 0 when no context uses
		// the loader.
		synchronized( contexts) {
		Enumeration e = contexts.elements();
			while( e.hasMoreElements()) {
				AppletContext c = (AppletContext) e.nextElement();
				if( c.usesLoader( loader))
					return c.getDocumentPtr();
			}
		}

		return 0;
	}

	static private Method getAppletContext;

	/**
	 * If the applet's context is not of this class, MacUtil is asked by reflection. The method is
	 * looked up once; if the lookup failed, the result is null.
	 */
	static AppletContext appletToAppletContext( Applet applet)
	{
		try {
			return (AppletContext) applet.getAppletContext();
	    } catch( Exception e) {
			try {
		    	if( getAppletContext == null) {
					try {
						getAppletContext = Class.forName( "com.opera.MacUtil").getDeclaredMethod( "getAppletContext", new Class [] { Class.forName("java.applet.Applet")});
					} catch( Exception ee) {
						ee.printStackTrace(System.err);
					}
				}

				return (AppletContext) getAppletContext.invoke( null, new Object [] { applet});
			} catch( Exception ee) {}
		}

		return null;
	}
}

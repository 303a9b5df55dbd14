/*
 * Releases one class loader on its own thread, with that loader set as the thread's context class
 * loader.
 */
package com.opera;

class ReleaseLoaderThread extends Thread {
    PluginClassLoader loader;

    ReleaseLoaderThread(PluginClassLoader l) {
	loader = l;
	setContextClassLoader(l);
    }

    public void run()
    {
	if (loader!=null) {
	    loader.release();
	    loader=null;
	}
    }
}

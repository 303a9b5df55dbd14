/*
 * Wraps an applet's AWT app context: create() stores the calling thread's group and asks
 * sun.awt.SunToolkit for a new context through reflection, ignoring any failure. dispose()
 * disposes that context through reflection or, when none was made, interrupts the stored group
 * once.
 */
package com.opera;

import java.lang.reflect.Method;

class AppContextAdapter {

	Object appContext = null;
	ThreadGroup threadGroup = null;
	boolean isDisposed = false;

	void create() {
		threadGroup = Thread.currentThread().getThreadGroup();
		try {
			Class sunToolkitClass = Class.forName("sun.awt.SunToolkit");
			if (sunToolkitClass != null) {
				Method getAppContextMethod = sunToolkitClass.getMethod("createNewAppContext", (Class []) null);
				appContext = getAppContextMethod.invoke(null, (Object []) null);
			}
		} catch (Exception e) {}
	}

	void dispose() throws IllegalThreadStateException {
		try {
			if (appContext != null) {
				Method disposeMethod = appContext.getClass().getMethod("dispose", (Class []) null);
				disposeMethod.invoke(appContext, (Object []) null);
			} else {
				// parentOf is also true for the group itself, so a caller running inside it would
				// interrupt its own thread.
				if (threadGroup.parentOf(Thread.currentThread().getThreadGroup()))
					throw new IllegalThreadStateException("Current Thread is contained within AppContext to be disposed.");
				
				// The locked test-and-set lets only the first dispose call interrupt the group.
				synchronized (this) {
					if (isDisposed == true)
						return;
					else
						isDisposed = true;
				}
				disposeFrames();
				interruptThreads();
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	private void disposeFrames() {
	}

	private void interruptThreads() {
		threadGroup.interrupt();
	}

}

/*
 * Runs in the given group so that create() records that group, then notifies threads waiting on
 * syncObject once appContext is set.
 */
package com.opera;

class AppContextCreator extends Thread {

	Object syncObject = new Object();
	AppContextAdapter appContext = null;

	AppContextCreator(ThreadGroup tg) {
		super(tg, "AppContextCreator");
	}

	public void run() {
		synchronized (syncObject) {
			appContext = new AppContextAdapter();
			appContext.create();
			syncObject.notifyAll();
		}
	}

}

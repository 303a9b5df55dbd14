package com.opera;

import java.applet.AudioClip;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
* This<code>AudioClip</code> class forwards to an AudioClip obtained
* by reflection from com.ibm.pvc.applet.AudioClipFactory.
*/

class J9AudioClip implements AudioClip {
	private static Class factoryClass;
	private AudioClip actualClip = null;

	// load classes and intialize all the fields
	static {
		// load the factory class
		try {
			factoryClass = Class.forName("com.ibm.pvc.applet.AudioClipFactory");
		} catch (Exception ex) {
		}
	}
  
	public J9AudioClip (final URL url) {
		// use the factoryClass to get an AudioClip
		actualClip = (AudioClip) AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					try {
						Class[] argTypes = {Class.forName("java.net.URL")};
						Object[] args = {url};
						Method method = factoryClass.getDeclaredMethod("getAudioClip", argTypes);

						// perform the getAudioClip
						return method.invoke(null, args);
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
						return null;
					}
				}
			}
		);
	}

	/**
	* Forward callers to the implementation.
	*/
	public void loop() {
		if (actualClip != null) {
			actualClip.loop();
		}
	}
 
	/**
	* Forward callers to the implementation.
	*/
	public void play() {
		if (actualClip != null) {
			actualClip.play();
		}
	}
 
	/**
	* Forward callers to the implementation.
	*/
	public void stop() {
		if (actualClip != null) {
			actualClip.stop();
		}
	}
}

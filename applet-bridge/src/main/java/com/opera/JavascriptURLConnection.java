/*
 * Refuses javascript URLs: any call to connect throws an IOException instead of opening anything.
 */
package com.opera;

import java.io.IOException;
import java.net.URL;

public class JavascriptURLConnection extends URLConnection {

	protected JavascriptURLConnection(URL url) {
		super(url);
	}

	public void connect() throws IOException {
		throw new IOException("Javascript connection not allowed");
	}
}

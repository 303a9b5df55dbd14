/*
 * Gives each URL it opens a new JavascriptURLConnection, whose connect throws an IOException.
 */
package com.opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

public class JavascriptStreamHandler extends URLStreamHandler {
	public JavascriptStreamHandler() {}
	
	public java.net.URLConnection openConnection(URL u) throws IOException {
		return new JavascriptURLConnection(u);
	}
}

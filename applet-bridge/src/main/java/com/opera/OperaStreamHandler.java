/*
 * Supplies connections for its protocol by wrapping each URL in a new OperaURLConnection.
 */
package com.opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

public class OperaStreamHandler extends URLStreamHandler {
    public java.net.URLConnection openConnection(URL url) throws IOException {
        return new OperaURLConnection(url);
    }
}

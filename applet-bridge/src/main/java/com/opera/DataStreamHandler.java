/*
 * Hands each URL it is asked to open to a new DataURLConnection and does no other work.
 */
package com.opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

public class DataStreamHandler extends URLStreamHandler {
  public DataStreamHandler() {
  }

  public java.net.URLConnection openConnection(URL u) throws IOException{
      return new DataURLConnection(u);
  }
}

package com.opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
* Stream handler for URLs of type "http".
*/
public class HttpStreamHandler extends URLStreamHandler {

  public HttpStreamHandler() {
    super();
  }

  /**
   * Returns a URLConnection to download data from Opera
   */
  public URLConnection openConnection(URL u) throws IOException {
    return new HttpURLConnection(u);
  }

  /**
   * The port of a URL that names none, which the connection's connect check uses.
   */
  protected int getDefaultPort() {
    return 80;
  }

}

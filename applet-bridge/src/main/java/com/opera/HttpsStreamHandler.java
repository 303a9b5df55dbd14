package com.opera;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
* Stream handler for URLs of type "https".
*/
public class HttpsStreamHandler extends URLStreamHandler {

  public HttpsStreamHandler() {
    super();
  }

  /**
   * Returns a URLConnection to download data from Opera
   */
  public URLConnection openConnection(URL u) throws IOException {
    return new HttpsURLConnection(u);
  }

  /**
   * The port of a URL that names none, which the connection's connect check uses.
   */
  protected int getDefaultPort() {
    return 443;
  }

}

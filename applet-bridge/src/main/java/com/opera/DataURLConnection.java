package com.opera;

import java.net.URL;

/**
 * Adds nothing to URLConnection except a constructor.
 */
public class DataURLConnection extends URLConnection {

  /**
  * Constructs a URL connection to the specified URL. A connection to
  * the object referenced by the URL is not created.
  *
  * @param url the specified URL.
  */
  protected DataURLConnection(URL url) {
    super(url);
  }

}

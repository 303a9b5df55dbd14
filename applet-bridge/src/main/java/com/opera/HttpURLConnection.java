package com.opera;

import java.net.URL;

/**
 * Connection for http URLs.
 */

public class HttpURLConnection
    extends OperaURLConnection {
  
    /**
     * All behavior comes from OperaURLConnection; this type only marks http.
     */
    protected HttpURLConnection(URL url) {
        super(url);
    }

}

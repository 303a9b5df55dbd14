package com.opera;

import java.net.URL;

/**
 * Connection for https URLs.
 */

public class HttpsURLConnection
    extends OperaURLConnection {
  
    /**
     * All behavior comes from OperaURLConnection; this type only marks https.
     */
    protected HttpsURLConnection(URL url) {
	super(url);
    }

}

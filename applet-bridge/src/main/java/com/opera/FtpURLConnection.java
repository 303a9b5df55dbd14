package com.opera;

import java.net.URL;

/**
 * Connection for ftp URLs.
 */

public class FtpURLConnection extends OperaURLConnection {
    /**
     * All behavior comes from OperaURLConnection; this type only marks ftp.
     */
    protected FtpURLConnection(URL url) {
        super(url);
    }
}

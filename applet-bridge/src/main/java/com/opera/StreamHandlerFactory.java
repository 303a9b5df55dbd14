/*
 * Maps URL protocol names to stream handlers: exact, case-sensitive matches for http, https and
 * ftp each get a new handler.
 */
package com.opera;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class StreamHandlerFactory implements URLStreamHandlerFactory {
    public  StreamHandlerFactory() {
    }
    
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.compareTo("http")==0) {
            return new HttpStreamHandler();
        } else if (protocol.compareTo("https")==0) {
            return new HttpsStreamHandler();
        } else if (protocol.compareTo("ftp")==0) {
            return new FtpStreamHandler();
        }

        // Returning null leaves every other protocol to the default handlers of java.net.URL.
        return null;
    }
}

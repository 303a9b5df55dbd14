package com.opera;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public class URLConnection extends HttpURLConnection {
  private final byte HTTP_METHOD_GET = 0;
  private final byte HTTP_METHOD_POST = 1;
  private final byte HTTP_METHOD_HEAD = 2;
  private final byte HTTP_METHOD_CONNECT = 3;
  private final byte HTTP_METHOD_PUT = 4;
  private final byte HTTP_METHOD_OPTIONS = 5;
  private final byte HTTP_METHOD_DELETE = 6;
  private final byte HTTP_METHOD_TRACE = 7;

  private com.opera.InputStream is;
  private com.opera.OutputStream os;

  /**
   * Maps the method name to the byte code passed to nativeConnect. The match is case-sensitive,
   * and any other name falls back to the GET code.
   */
  private byte getHTTPMethodInt() {
    if (method.compareTo("GET") == 0) return HTTP_METHOD_GET;
    if (method.compareTo("POST") == 0) return HTTP_METHOD_POST;
    if (method.compareTo("HEAD") == 0) return HTTP_METHOD_HEAD;
    if (method.compareTo("CONNECT") == 0) return HTTP_METHOD_CONNECT;
    if (method.compareTo("PUT") == 0) return HTTP_METHOD_PUT;
    if (method.compareTo("OPTIONS") == 0) return HTTP_METHOD_OPTIONS;
    if (method.compareTo("DELETE") == 0) return HTTP_METHOD_DELETE;
    if (method.compareTo("TRACE") == 0) return HTTP_METHOD_TRACE;
    return HTTP_METHOD_GET;
  }

  protected URLConnection(URL u) {
    super(u);

    is = new com.opera.InputStream(this);
    os = new com.opera.OutputStream();
  }

  private native void nativeConnect(String urlString,
                                    byte httpMethod,
                                    com.opera.InputStream is,
                                    com.opera.OutputStream os,
                                    String extraHeaders);
  public synchronized void connect() throws IOException {
    if (!connected) {
      String tmpURL = url.toString();

      if (url.getPort() == -1) {
        // strip the nonexistent port ":-1" from the URL string
        int portIndex = tmpURL.indexOf(":-1");
        if (portIndex != -1) {
          StringBuffer tmp = new StringBuffer(tmpURL);
          tmp.delete(portIndex, portIndex + ":-1".length());
          tmpURL = tmp.toString();
        }
      }

      // call the security manager to check if we are allowed to access this URL, at the
      // protocol's default port when it names none
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkConnect(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
      }

      // connect
      byte httpMethodInt = getHTTPMethodInt();

      nativeConnect(tmpURL, httpMethodInt, is, os,
        os.makeExtraHeaders());

      // POST is marked connected without waiting for headers. The body is written to os
      // afterwards, and the response is awaited only once getInputStream closes os.
      if (httpMethodInt == HTTP_METHOD_POST) {
        // POST connection
        connected = true;

      } else if (httpMethodInt == HTTP_METHOD_GET) {
        // GET connection
        waitForHeaderLoaded();

        responseCode = is.getResponse();

        // A status of 400 or above leaves connected false, so the next call to connect issues the
        // request again.
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
          connected = false;
        } else {
          connected = true;
        }

      } else {
        // all other ...
        // headers are not waited for here
        synchronized (is) {
          is.headerLoaded(0, HttpURLConnection.HTTP_OK);
          is.setEOF();
        }
        
        connected = true;
      }
    }
  }

  public java.io.InputStream getInputStream() throws IOException {
    if (!connected) connect();

    // For POST, closing os completes the body before the response is awaited.
    if (method.compareTo("POST") == 0) {
      if (!os.isClosed()) {
        os.close();
      }
      waitForHeaderLoaded();
      if (is.getResponse() >= HttpURLConnection.HTTP_BAD_REQUEST) {
        connected = false;
        throw new FileNotFoundException(url.toString());
      } else {
        connected = true;
      }
    } else
    if (is.getResponse() >= HttpURLConnection.HTTP_BAD_REQUEST) {
      connected = false;
      throw new FileNotFoundException(url.toString());
    }

    return is;
  }

  public String getContentType() {
    return getHeaderField("content-type");
  }

  public int getContentLength() {
    if (!connected) {
      try {
        connect();
      } catch (Exception e) {
        // the length of a response that is not known
        return -1;
      }
    }
    if (is != null) {
      return is.getContentLength();
    } else {
      return 0;
    }
  }

  public String getContentEncoding() {
    return getHeaderField("content-encoding");
  }

  public java.io.OutputStream getOutputStream() throws IOException {
    // Asking for the output stream always switches the method to POST, overriding any earlier
    // setting.
    method = "POST";
    if (!connected) connect();

    return os;
  }

  public int getHeaderFieldInt(String name, int Default) {
    String s = getHeaderField(name);

    if (s != null) {
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException e) {
        return Default;
      }
    } else {
      return Default;
    }
  }

  public String getHeaderField(int n) {
    try {
      if (!connected) connect();
      this.waitForHeaderLoaded();
    } catch (Exception e) {
      // any failure makes all header lookups return null
      return null;
    }

    Enumeration h = is.headerFields.elements();

    // A negative n returns null. Entries follow the enumeration order of headerFields.
    while (n >= 0 && h.hasMoreElements()) {
      Object f = h.nextElement();

      if (n == 0) return (String)f;

      n--;
    }

    return null;
  }

  public String getHeaderFieldKey(int n) {
    try {
      if (!connected) connect();
      this.waitForHeaderLoaded();
    } catch (Exception e) {
      return null;
    }

    Enumeration h = is.headerFields.keys();

    while (n >= 0 && h.hasMoreElements()) {
      Object f = h.nextElement();

      if (n == 0) return (String)f;

      n--;
    }

    return null;
  }

  public String getHeaderField(String key){
    try {
      if (!connected) connect();
      this.waitForHeaderLoaded();
    } catch (Exception e) {
      return null;
    }

    // Header names are looked up in lower case. A null key throws here, outside the try.
    return (String) is.headerFields.get(key.toLowerCase());
  }

  public String getRequestProperty(String key){
    return (String) os.reqProps.get(key);
  }

  public void setRequestProperty(String key, String value){
    // Content-length cannot be set by the caller
    if (key.compareToIgnoreCase("Content-length") != 0) { 
      os.reqProps.put(key, value);
    }
  }

  public void disconnect() {
  }

  public boolean usingProxy() {
    return false;
  }

  public int getResponseCode() throws IOException {
    if (!connected) connect();

    // Closes os first so that a POST body is finished before waiting; the code is read once the
    // header is loaded, whichever call loaded it.
    os.close();

    synchronized (is) {
      waitForHeaderLoaded();
      responseCode = is.getResponse();
    }

    return responseCode;
  }

  protected void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * Waits on the stream's monitor until the header loads. After an interrupt it throws an
   * InterruptedIOException with the flag restored.
   */
  protected void waitForHeaderLoaded() throws IOException {
    try {
      synchronized (is) { 
        while (!is.isHeaderLoaded()) {
          is.wait();
        }
        // If redirect occurred, more checks must be done since the URL has been changed
        if (redirected) {
          // check permissions for this redirect
          SecurityManager sm = System.getSecurityManager();
          if (sm != null) {
            sm.checkConnect(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
          }
        }
      }
    } catch (InterruptedException ie) {
      // restore the interrupted status
      Thread.currentThread().interrupt();
      throw new InterruptedIOException();
    } catch (SecurityException se) {
       // A denied redirect stops the load before the exception propagates to the caller.
       synchronized (is) {
         is.stopLoading();
       }
       throw se;
    }
  }

   private boolean redirected = false;

   /**
    * Replacing url makes the redirect permission check and FileNotFoundException messages use the
    * new target.
    */
   protected void redirect(String newURL) {
     redirected = true;
     try {
       url = new URL(newURL);
     } catch (MalformedURLException e) {
       // malformed redirect URLs are ignored
     }
   }
}

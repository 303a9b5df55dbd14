package com.opera;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 *Opera Specific implementation of URLConnection
 */
public class OperaURLConnection extends java.net.HttpURLConnection {

/** HTTP GET */
	private final byte HTTP_METHOD_GET = 0;

/** HTTP POST */

	private final byte HTTP_METHOD_POST = 1;

/** HTTP HEAD */

	private final byte HTTP_METHOD_HEAD = 2;

/** HTTP CONNECT */

	private final byte HTTP_METHOD_CONNECT = 3;

/** HTTP PUT */

	private final byte HTTP_METHOD_PUT = 4;

/** HTTP OPTIONS */

	private final byte HTTP_METHOD_OPTIONS = 5;

/** HTTP DELETE */

	private final byte HTTP_METHOD_DELETE = 6;

/** HTTP TRACE */

	private final byte HTTP_METHOD_TRACE = 7;



    private OperaInputStream is;

    private OperaOutputStream os;

	/**
	 * Maps the method string to the byte code passed to the native side; any name outside the
	 * eight known methods falls back to GET, and the match is case-sensitive.
	 */
	private byte getHTTPMethodInt() {
		if(method.compareTo("GET") == 0)
			return HTTP_METHOD_GET;
		if(method.compareTo("POST") == 0)
			return HTTP_METHOD_POST;
		if(method.compareTo("HEAD") == 0)
			return HTTP_METHOD_HEAD;
		if(method.compareTo("CONNECT") == 0)
			return HTTP_METHOD_CONNECT;
		if(method.compareTo("PUT") == 0)
			return HTTP_METHOD_PUT;
		if(method.compareTo("OPTIONS") == 0)
			return HTTP_METHOD_OPTIONS;
		if(method.compareTo("DELETE") == 0)
			return HTTP_METHOD_DELETE;
		if(method.compareTo("TRACE") == 0)
			return HTTP_METHOD_TRACE;
		return  HTTP_METHOD_GET;

	}

    /**
     * initilaize OperaURLConnection here
     *
     * @param url java.net.URL
     */
    protected OperaURLConnection(URL url) {
        super(url);
        is = new OperaInputStream(this);
        os = new OperaOutputStream();
    }
    

    /** Opens a HTTP connection to the resource specified by the URL, passing
     *  any HTTP headers and data that have been set in the send buffer. Note
     *  that the object isn't necessarily in the "connected" state after this
     *  call.
     *
     * @exception  IOException  Thrown if an error occurs while connecting.
     */

    public synchronized void connect() throws IOException {
    	if(!connected) {	 
    		// When the URL has no port, some URL strings carry a literal ":-1"; it is cut out so
    		// the native side gets a URL without it.
    		String urlstr = url.toString();
			if(url.getPort() == -1) {
				int pos = urlstr.indexOf(":-1");
				if(pos != -1) {
					StringBuffer tmpUrl = new StringBuffer(urlstr);
					tmpUrl.delete(pos, pos+3);
					urlstr = tmpUrl.toString();
				}
			}
			
				
			//SECURITY
			SecurityManager sec = System.getSecurityManager();
			// The connect permission is checked against the URL's host and port, or its protocol's
			// default port when it names none, before the native call is made.
			if(sec != null) {
				sec.checkConnect(url.getHost(),url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			}
			
			byte method_nr = getHTTPMethodInt();
			this.nativeConnect(urlstr, method_nr, is, os, os.makeExtraHeaders());

			// POST counts as connected right away because the body is still being written; its
			// response is awaited later in getInputStream.
			if(method_nr == HTTP_METHOD_POST)
				connected = true;
			else
				if(method_nr == HTTP_METHOD_GET) {
					// GET blocks until the headers arrive, and a status of 400 or above leaves the
					// connection unconnected.
					waitForHeaderLoaded();
					responseCode = is.getResponse();
					if(responseCode >= HTTP_BAD_REQUEST)
						connected = false;
					else
						connected = true;
				}
				else {
					// For any other method the response is faked as 200 with an empty body, so
					// readers do not block waiting for data.
					synchronized(is) {
						is.headerLoaded(0,HTTP_OK);
						is.setEOF();
					}
					connected = true;
				}
		}
    }

    /** Calls native function to open the HTTP connection
     *
     * @param    urlstr
     *		 java string for the url.
     * @param    method
     *		 http_method
     * @param    is
     *		 stream that receives the response
     * @param    os
     *		 stream holding the request data and properties
     * @param    extraHeaderFields
     *		 extra header fields for the request
     */

    private native void nativeConnect( String urlstr, byte method, OperaInputStream is, OperaOutputStream os, String extraHeaderFields);
    
    /**
     * Opens InputStream for the Http Connection
     *
     * @exception IOException
     *            thrown if an I/O error occurs.
     * @return InputStream
     *      Initialized InputStream.
     */
    public InputStream getInputStream() throws IOException {
    	if(!connected) {
    		connect();
    	}
	// POST sends its body only when the output stream is closed, so it is closed here first,
	// before the wait on the response.
	if(method.compareTo("POST") == 0) {	
    		if(!os.isClosed()) {
    			os.close();
    		}
    		waitForHeaderLoaded();
    		if(is.getResponse() >= HTTP_BAD_REQUEST) {
    			connected = false;
    			throw new FileNotFoundException(url.toString());
    		}
    		else
    			connected = true;
    	}
    	else if(is.getResponse() >= HTTP_BAD_REQUEST) {
    		connected = false;
    		throw new FileNotFoundException(url.toString());
    	}
        return is;
    }
    
    /**
     * Returns the value of "Content-Type" header field
     *
     * @return String
     *         content-type
     */
    public String getContentType() {
        return getHeaderField("content-type");
    }
    
    /**
     * Returns the value of "Content-Length" header field
     *
     * @return int
     *         content-length
     */
    public int getContentLength() {
    	if (!connected) {
	    // A failed connect gives -1, the length of a response that is not known.
	    try{
		connect();
	    } catch(Exception e) {
		return -1;
	    }
        }
	int len = 0;
	if(is != null)
    		len = is.getContentLength();
        return len;
    }
    
    /**
     * Returns the value of "Content-Encoding" header field
     *
     * @return String
     *         content-encoding
     */
    public String getContentEncoding() {
        return getHeaderField("content-encoding");
    }

    /**
     * Opens and returns OutputStream
     *
     * @return OutputStream
     */
    public OutputStream getOutputStream() throws IOException {
    	// Asking for the output stream always switches the method to POST, whatever was set
    	// before.
    	method = "POST";
    	if(!connected) {
    		connect();
    	}
        return os;
    }
    
    /**
     * Returns the integer value of the named field
     *
     * @return int
     */
    public int getHeaderFieldInt(String name, int Default) {
        String s = getHeaderField(name);
        if (s!=null) {
            try {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e) {}
        }
        return Default;
    };
    
    
    /**
     * Returns the header field of given index, or null if there are fewer index header fields.
     *
     * @param Pos int
     *        position of the field
     *
     * @return String
     *         field
     */
    public String getHeaderField(int Pos) {
    		Enumeration efEnum;
            
        	try {
        		if(!connected) {
	    			connect();
        		}
        		waitForHeaderLoaded();
	    	} catch (Exception e) {
	    		return null;
	    	}
            efEnum = is.headerFields.elements();
            // Pos counts from 1, so 0 or a negative value gives null; the order follows the
            // enumeration of the header table.
            while(Pos > 0 && efEnum.hasMoreElements()) {
	    		Object obj = efEnum.nextElement();
	    			if(Pos == 1) {
	    				return (String)obj;
	    			}				
	    		Pos--;  
	    }
        
			return null;
    };
    
    /**
     * Returns the key for the named header field of given index, or null if there are fewer index header fields.
     *
     * @param   Pos   int
     *          position of the field.
     *
     * @return String
     *         key
     */
    public String getHeaderFieldKey(int Pos) {
        	Enumeration keysEnum;
            
        	try {
        		if(!connected)
        			connect();
	    		waitForHeaderLoaded();
	    	} catch (Exception e) {
	    		return null;
	    	}
            keysEnum = is.headerFields.keys();
            // Positions are 1-based, as in getHeaderField(int).
            while(Pos > 0 && keysEnum.hasMoreElements() ) {
			Object obj = keysEnum.nextElement();
			
			if(Pos==1)
				return (String)obj;
			Pos--;  
	}
	return null;
    };
    
    /**
     * Returns the value of the named header field.
     *
     * @return String
     *         value / null
     */
    public String getHeaderField(String HeaderName) {
	Object res;
        
	try {
    		if(!connected) {
    			connect();
    		}
    		waitForHeaderLoaded();
    	} catch (Exception e) {
    		return null;
    	}
	// Header names are stored in lower case, so the lookup ignores the case of the argument.
	res = is.headerFields.get(HeaderName.toLowerCase());
    	if(res != null) {
    		return (String)res;
    	}
        return null;
    };

 /**
  * Returns the value of the named request property for this connection, or null if the named request property has not been set.
  * @return String
  * which is the value of the request property, or null if the request property has not been set.
 */       
    public String getRequestProperty(String value) {
        return (String)os.reqProps.get(value);
    }

 /**
  * Set the key/value for a request property on the connection. "Content-length" is ignored.
  * @return void
 */
    public void setRequestProperty(String keyName, String value) {
    	// Content-length is left out, whatever its case, since the output stream works out the
    	// body itself.
    	if(keyName.compareToIgnoreCase("Content-length") != 0)
        	os.reqProps.put(keyName,value);
    }

/**
 * Does nothing.
 * @return void
*/      
    public void disconnect() {
        ; //do nothing
    }

/**
 * Proxy use is not reported; always returns false.
 * @return boolean
 * false
*/
    public boolean usingProxy() {
        return false;
    }

 /**
  * Gets the status code from an HTTP response message. For example, in the case of the following status lines:
  * HTTP/1.0 200 OK
  * HTTP/1.0 401 Unauthorized
  * It would return 200 and 401 respectively.
  * 
  * @return int
  * the HTTP Status-Code, or -1
  *
  * IOException - if there is an error connecting.
 */
	public int getResponseCode() throws java.io.IOException{
    if(!connected)
    	connect();
    synchronized(is) {
    	// The code is read from the stream once its headers are loaded, whichever call loaded them.
		waitForHeaderLoaded();
		responseCode = is.getResponse();
	}
    return responseCode;
    }
    
    /**
     * Finalize method for OperaURLConnection
     */
    protected void finalize() throws Throwable{
        super.finalize();
    }
    
    protected void waitForHeaderLoaded() throws IOException	{
     try {
      synchronized(is) {
       while(!is.isHeaderLoaded()) {
        // The stream's monitor is also notified for body data, so the wait goes on until the
        // headers are loaded.
        is.wait();
       }
        // After a redirect the new URL's host is checked again, whether or not this call had to
        // wait; a refusal stops loading and rethrows.
        if(redirected) {
 		//SECURITY
		SecurityManager sec = System.getSecurityManager();
		if(sec != null)  {
			sec.checkConnect(url.getHost(),url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        	}
        }
      }
     } catch(java.lang.InterruptedException e) {
         // The headers are not loaded: the caller gets an InterruptedIOException.
         Thread.currentThread().interrupt(); // Restore the thread's interrupted status.
         throw new InterruptedIOException();
     } catch(java.lang.SecurityException e) {
        synchronized(is) {
           is.stopLoading();
        }
        throw e;
     }
    }

    
    private boolean redirected = false;
    
    /**
     * Marks the connection as redirected so the next header wait checks the new host; a malformed
     * location keeps the old URL but still sets the flag.
     */
    protected void redirect(String newLocation)	{
    	redirected = true;
    	try {
    		url = new URL(newLocation);
    	} catch(MalformedURLException e) {
    		// keep the previous URL
    	}
    }
    
}

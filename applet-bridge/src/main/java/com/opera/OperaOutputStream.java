/*
 * Collects written bytes in a 16384-byte buffer and passes each full or flushed chunk to native
 * addData. close sends the last chunk and then calls the native doPost, only once. After close the
 * buffer is null: write throws IOException, and flush and a second close do nothing. reqProps
 * holds request header pairs, which makeExtraHeaders serializes.
 */
package com.opera;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class OperaOutputStream extends OutputStream {
	private static final int BUFFER_SIZE = 16384;
	
	// Mutable fields
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int nextWriteByte = 0;
	private boolean isClosed = false;
	
	protected Hashtable reqProps = new Hashtable();
	
	protected OperaOutputStream() {
		
	}
	
	public void write(int b) throws IOException {
		if(buffer==null) {
			throw new IOException();
		}
		buffer[nextWriteByte++] = (byte) b;
		// The buffer is flushed as soon as it fills, so nextWriteByte never indexes past the end.
		if(nextWriteByte==BUFFER_SIZE) {
			flushBuffer();
		}
	}
	
	public void flush() throws IOException {
		if(buffer==null) {
			return;
		}
		flushBuffer();
	}
	
	public void close() throws IOException {
		if(buffer!=null) {
			flushBuffer();
			doPost();
			buffer = null;
			isClosed = true;
		}
	}
	
	boolean isClosed() {
		return isClosed;
	}
	
	private void flushBuffer() {
		// With nothing pending, no native call is made.
		if(nextWriteByte > 0) {
			addData(buffer, nextWriteByte);
			nextWriteByte = 0;
		}
	}
	
	private native void doPost();
	
	// called from flushBuffer
	private native void addData(byte[] data, int len);
	
	// Convert reqProps into a string in the form
	//  key1\0val1\0key2\0val2\0 ...
	protected String makeExtraHeaders() {
		String result = "";
		Enumeration keys = reqProps.keys();
		Enumeration values = reqProps.elements();
		// For example, a single entry "Accept" -> "text/html" gives "Accept\0text/html\0".
		while(keys.hasMoreElements()) {
			result = result.concat( (String) keys.nextElement() + "\0");
			String value = (String) values.nextElement();
			if( value != null) {
				result = result.concat(value + "\0");
			} else {
				result = result.concat("\0");
			}
		}
		return result;
	}
	
}

package com.opera;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

/**
 * InputStream whose data is pushed in by the native code.
 */
class OperaInputStream extends InputStream {
	private static final int BUFFER_SIZE = 32768;
	
	// Mutable fields
	private int protocolResponse = -1;// The protocol response (e.g. 200, 404)
	// or -1 if that information is not available.
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int nextRead = 0;
	private int lastAvail = -1;
	private int available = 0;
	private int totalInput = 0;
	private int contentLen = -1;
	private int streamId = -1;
	private boolean	headerLoaded = false;
	private boolean eofState = false;
	protected Hashtable headerFields = new Hashtable();
	
	private OperaURLConnection connection;
	
	
	
	protected OperaInputStream(OperaURLConnection connection) {
		this.connection = connection;
	}
	
	public int getResponse() {
		return protocolResponse;
	}
	
	public int available() {
		synchronized(this) {
			return available;
		}
	}
	
	public int read() throws IOException {
		
		synchronized(this) {
			// Don't return while EOF==false and available==0;
			// wait until one of those propositions is false.
			while(available==0 && !eofState) {
				// This would be a blocking operation!
				try {
					// Report a starving input stream to the C++ part;
					starving();
					wait();
				} catch(InterruptedException ie) {
					// The stream is marked as ended, so later reads return -1 instead of blocking
					// again.
					available = 0;
					eofState = true; // to avoid confusion
					// Restore interrupted status
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
			if(available==0 && eofState) {
				// Once EOF has been reached with nothing buffered, the buffer is released;
				// addInput also returns -1 from then on, so it is never written again.
				buffer = null;// to let garbage collector free it
				return -1;
			} else {
				available--;
				// Circular buffer: nextRead wraps to 0 after the last slot, just as lastAvail
				// wraps in addInput.
				if(nextRead==BUFFER_SIZE) {
					nextRead = 0;
				}
				return 0xFF & buffer[nextRead++];
			}
		}
	}
	
	void headerLoaded(int contentLen, int protocolResponse) {
		synchronized(this) {
			// A length of 0 is stored as -1, so callers cannot tell an empty body from an unknown
			// length.
			if(contentLen==0) {
				contentLen = -1;
			}
			this.contentLen = contentLen;
			this.protocolResponse = protocolResponse;
			headerLoaded=true;
			notifyAll();
		}
	}
	
	public int getContentLength() {
		synchronized(this) {
			// Wait for the response headers to become available
			while(!headerLoaded) {
				try {
					wait();
				} catch(InterruptedException ie) {
					// The interrupt is kept, and the length is not known.
					Thread.currentThread().interrupt();
					return -1;
				}
			}
			return contentLen;
		}
	}
	
	void setEOF() {
		synchronized(this) {
			eofState=true;
			notifyAll();// release any thread waiting for more data
		}
	}
	
	void signalStream() {
		synchronized(this) {
			notifyAll();
		}
	}
	
	// Returns no of bytes input (if positive) or -1 if eof
	int addInput(byte[] input) {
		int inputLen = 0;
		int copyLen2 = 0;
		synchronized(this) {
			try {
				if(eofState) {
					notifyAll();
					return -1;
				}
				
				// Accepts at most BUFFER_SIZE - available bytes; the rest of input is dropped, and
				// the returned count tells the caller how much was taken.
				if(input.length > 0 && available < BUFFER_SIZE) {
					// There is some space for further input:
					int maxInput = BUFFER_SIZE - available;
					
					// The first copy fills the slots after lastAvail up to the end of the array,
					// and the second copy wraps around to index 0.
					if(lastAvail < BUFFER_SIZE - 1) {
						//	... lastAvail   start
						//	start ... lastAvail
						//	->  copy input from start to BUFFER_SIZE - 1:
						
						// Input must be less than BUFFER-lastAvail to fit in buffer:
						if(input.length < BUFFER_SIZE - lastAvail) {
							inputLen = input.length;
						} else {
							inputLen = BUFFER_SIZE - lastAvail - 1;
						}
						
						// To minimize the number of test, limit input to
						// the remaining space of the buffer:
						if(inputLen > maxInput) {
							inputLen = maxInput;
						}
						System.arraycopy(input, 0, buffer, lastAvail + 1, inputLen);
					}
					maxInput -= inputLen;
					if(maxInput > 0) {
						// now start is at position 0
						if(input.length - inputLen > maxInput) {
							copyLen2 = maxInput;
						} else {
							copyLen2 = input.length - inputLen;
						}
						System.arraycopy(input, inputLen, buffer, 0, copyLen2);
					}
					// For example, with lastAvail at 32760 and 10 bytes in, 7 bytes go to slots
					// 32761 to 32767 and 3 go to slots 0 to 2, leaving lastAvail at 2.
					lastAvail = (lastAvail + inputLen + copyLen2) % BUFFER_SIZE;
				}
				notifyAll();
			} catch(ArrayIndexOutOfBoundsException ae) {
				ae.printStackTrace(System.err);
			}
			// Runs even after an ArrayIndexOutOfBoundsException, counting only the lengths set
			// before the failure.
			available = available + inputLen + copyLen2;
			totalInput = totalInput + inputLen + copyLen2;
			return inputLen + copyLen2;
		}
	}
	
	private native void starving();
	
	
	// Called from native code
	private void addHeader(String name, String value) {
		// Header names are lowercased so lookups do not depend on case; a repeated name keeps only
		// its last value.
		headerFields.put(name.toLowerCase(), value);
	}
	
	protected boolean isHeaderLoaded() {
		return headerLoaded;
	}
	
	protected native void stopLoading();
	
	private int writeReady() {
		return BUFFER_SIZE - available;
	}
	
	private void redirect(String url) {
		connection.redirect(url);
	}
}

/*
 * Keeps bytes pushed in by addInput in a 32 KB ring buffer and hands them out one at a time
 * through read. Both sides lock the object's monitor. A reader with nothing to read calls the
 * native starving hook and waits until addInput, setEOF or signalStream notifies it.
 * getContentLength waits in the same way for headerLoaded.
 */
package com.opera;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

class InputStream extends java.io.InputStream {
  private static final int BUFFER_SIZE = 32 * 1024;

  private int protocolResponse = -1;

  private byte buffer[] = new byte[BUFFER_SIZE];
  /**
   * Index of the next byte read will return; it wraps to 0 at the array end.
   */
  private int nextRead = 0;
  /**
   * Index of the last byte written; it is -1 before any input, so the first copy starts at 0.
   */
  private int lastAvail = -1;
  private int available = 0;
  private int totalInput = 0;

  private int contentLen = -1;

  private int streamId = -1;

  private boolean headerLoaded = false;

  private boolean eofState = false;

  protected Hashtable headerFields = new Hashtable();

  private URLConnection connection = null;

  protected InputStream(URLConnection conn) {
      super();
      connection = conn;
  }

  public int getResponse() {
    return protocolResponse;
  }

  public int available() {
    synchronized (this) {
      return available;
    }
  }


  public int read() throws IOException {
    synchronized (this) {
      // Each wait follows a native starving call. The loop rechecks because any notifyAll,
      // including signalStream, wakes it.
      while (available == 0 && !eofState) {
        try {
          starving();
          wait();
        } catch (InterruptedException e) {
          // An interrupt ends the stream for good and keeps the thread's interrupt flag set.
          eofState = true;
          available = 0;
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
      }

      if (available == 0 && eofState) {
        buffer = null;
        return -1;
      }

      --available;

      if (nextRead == BUFFER_SIZE) {
        nextRead = 0;
      }

      // Masking gives 0 to 255, so a 0xff byte never reads as the end-of-stream -1.
      return buffer[nextRead++] & 0xff;
    }
  }


  void headerLoaded(int contentLen, int protocolResponse) {
    synchronized (this) {
      // A length of 0 is stored as -1, the unknown-length value.
      if (contentLen == 0)
        contentLen = -1;

      this.contentLen = contentLen;
      this.protocolResponse = protocolResponse;
      this.headerLoaded = true;

      notifyAll();
    }
  }

  public int getContentLength() {
    synchronized (this) {
      while (!headerLoaded) {
        try {
          wait();
        } catch (InterruptedException e) {
          // the interrupt is kept, and the length is not known
          Thread.currentThread().interrupt();
          return -1;
        }
      }

      return contentLen;
    }

  }

  void setEOF() {
    synchronized (this) {
      eofState = true;
      notifyAll();
    }
  }


  void signalStream() {
    synchronized (this) {
      notifyAll();
    }
  }


  int addInput(byte b[]) {
    int firstLen = 0;
    int secondLen = 0;
    synchronized (this) {
      try {
        if (eofState) {
          notifyAll();
          return -1;
        }


        if (b.length > 0 && available < BUFFER_SIZE) {
          int maxCopy = BUFFER_SIZE - available;

          // The first copy fills from lastAvail + 1 to the array end. With lastAvail 32765 and 10
          // input bytes it takes 2, the second copy puts 8 at index 0, and lastAvail becomes 7.
          if (lastAvail < BUFFER_SIZE - 1){
            // copy 1
            if (b.length < BUFFER_SIZE - lastAvail){
              firstLen = b.length;
            } else {
              firstLen = BUFFER_SIZE - lastAvail - 1;
            }

            // Neither copy may exceed the free space, so unread bytes are not overwritten.
            if (firstLen > maxCopy)
              firstLen = maxCopy;

            System.arraycopy(b, 0, buffer, lastAvail + 1, firstLen);

          }

          maxCopy -= firstLen;

          if (maxCopy > 0) {

            // copy 2
            if ((b.length - firstLen) > maxCopy){
              secondLen = maxCopy;
            } else {
              secondLen = b.length - firstLen;
            }

            System.arraycopy(b, firstLen, buffer, 0, secondLen);
          }

          lastAvail = (lastAvail + firstLen + secondLen) % BUFFER_SIZE;
        }

        notifyAll();
      } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace(System.err);
      }
      // in bytes
      available  += firstLen + secondLen;
      totalInput += firstLen + secondLen;

      // Returns the number of bytes taken, which is fewer than b.length when the ring fills; the
      // rest is not stored.
      return firstLen + secondLen;
    }
  }

  private native void starving();

  private void addHeader(String key, String value) {
    headerFields.put(key.toLowerCase(), value);
  }

  protected boolean isHeaderLoaded() {
    return headerLoaded;
  }

  protected native void stopLoading();

  private int writeReady(){
      return BUFFER_SIZE - available;
  }

  private void redirect(String url){
      connection.redirect(url);
  }
}

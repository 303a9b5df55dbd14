/*
 * Buffers written bytes in a 16384-byte array and passes each full or flushed chunk to native
 * addData; close passes the last chunk, calls native doPost and disables the stream.
 * makeExtraHeaders turns reqProps into a NUL-separated header string.
 */
package com.opera;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class OutputStream extends java.io.OutputStream {
    private static final int BUFFER_SIZE = 16384;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int nextWriteByte = 0;
    private boolean isClosed = false;
    protected Hashtable reqProps = new Hashtable();

    protected OutputStream() {
    }

    public void write(int b) throws IOException {

        // After close the buffer is null, so later writes fail.
        if (buffer == null) {
            throw new IOException();
        }

        buffer[nextWriteByte++] = (byte)b;

        // Flushing at capacity keeps the index inside the array for the next write.
        if (nextWriteByte == BUFFER_SIZE) {
            flushBuffer();
        }
    }

    public void flush() throws IOException {
        if (buffer == null) {
            return;
        }

        flushBuffer();
    }

    public void close() throws IOException {
        // A null buffer means the stream is already closed, so repeated close calls post only
        // once.
        if (buffer != null) {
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
        if (nextWriteByte > 0) {
            addData(buffer, nextWriteByte);
            nextWriteByte = 0;
        }
    }

    private native void doPost();
    private native void addData(byte[] data, int dataLength);

    protected String makeExtraHeaders() {
        String extraHeaders = "";
        Enumeration keys = reqProps.keys();
        Enumeration values = reqProps.elements();
        while (keys.hasMoreElements()) {
            // Each key and each value is ended by a NUL, so key A with value B adds A, NUL, B,
            // NUL.
            extraHeaders = extraHeaders.concat((String)keys.nextElement() + '\0');
            String val = (String)values.nextElement();
            if (val != null) {
                extraHeaders = extraHeaders.concat(val + '\0');
            } else {
                extraHeaders = extraHeaders.concat("" + '\0');
            }
        }
        return extraHeaders;
    }
}

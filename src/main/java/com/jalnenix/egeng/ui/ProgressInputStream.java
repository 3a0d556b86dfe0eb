/*
 * Wraps an HTTP response stream and reports the running byte total to a callback after every read
 * that returns data; end of stream is passed through without a report. Closing shuts the
 * connection first, and the finally block still closes the wrapped stream if that throws.
 */
package com.jalnenix.egeng.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class ProgressInputStream 
    extends InputStream
{
    private InputStream source;
    private HttpConnection connection;
    private IndexedValue listener;
    private int bytesRead = 0;

    public ProgressInputStream(InputStream is, HttpConnection handle, IndexedValue callback) {
        source = is;
        connection = handle;
        listener = callback;
    }

    public final int read() throws IOException {
        int temp;
        
        if ((temp = source.read()) != -1)
        	listener.apply(++bytesRead);
        
        return temp;
    }

    public final int read(byte[] buf, int offset, int len) throws IOException {
        int bytes;

        if ((bytes = source.read(buf, offset, len)) != -1) {
            // A zero-byte read still triggers a report of the unchanged total.
            bytesRead += bytes;
            listener.apply(bytesRead);
        }
        
        return bytes;
    }

    public final void close() throws IOException {
        try {
            connection.close();
        } finally {
            source.close();
        }
    }
}

// Stand-in for the phone's sms:// connection (JSR 120). MicroEmulator's Connector.open("sms://...")
// instantiates org.microemu.cldc.sms.Connection and, as it is a ClosedConnection, calls open(url).
// Server "sms://:port": each file put in ${sms.dir}/inbox (default target/sms) is one binary message,
// delivered in name order and deleted (names starting with '.' are skipped: write there, then rename).
// Client "sms://+number": each text sent becomes a file in ${sms.dir}/outbox holding the number, a
// newline and the text.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static int sent;
    private String address;
    private volatile boolean open;
    private volatile MessageListener listener;

    public javax.microedition.io.Connection open(String url) throws IOException {
        address = url.substring("sms://".length());
        open = true;
        dir(isServer() ? "inbox" : "outbox");
        return this;
    }

    static File dir(String sub) {
        String base = System.getProperty("sms.dir");
        File d = new File(base == null ? "target/sms" : base, sub);
        d.mkdirs();
        return d;
    }

    private boolean isServer() {
        return address.startsWith(":");
    }

    public Message newMessage(String type) {
        return new Payload(null);
    }

    public void send(Message message) throws IOException {
        if (!open || isServer()) {
            throw new IOException("not an open client connection: " + address);
        }
        synchronized (Connection.class) {
            File f = new File(dir("outbox"), System.currentTimeMillis() + "-" + (++sent) + ".txt");
            OutputStream out = new FileOutputStream(f);
            out.write((address + "\n" + ((TextMessage) message).getPayloadText()).getBytes("UTF-8"));
            out.close();
        }
    }

    /** Blocks until the inbox holds a file, then consumes the oldest. */
    public Message receive() throws IOException {
        while (open) {
            File[] files = inboxFiles();
            if (files.length > 0) {
                byte[] data = java.nio.file.Files.readAllBytes(files[0].toPath());
                files[0].delete();
                return new Payload(data);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        throw new InterruptedIOException("connection closed");
    }

    private File[] inboxFiles() {
        if (!isServer()) {
            return new File[0];
        }
        File[] files = dir("inbox").listFiles(new java.io.FileFilter() {
            public boolean accept(File f) {
                return f.isFile() && !f.getName().startsWith(".");
            }
        });
        Arrays.sort(files);
        return files;
    }

    /** Starts a watcher that tells the listener once about each file arriving in the inbox. */
    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
        if (l == null) {
            return;
        }
        Thread watcher = new Thread() {
            public void run() {
                Set<String> told = new HashSet<String>();
                while (open && listener != null) {
                    for (File f : inboxFiles()) {
                        if (told.add(f.getName()) && listener != null) {
                            listener.notifyIncomingMessage(Connection.this);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public void close() {
        open = false;
        listener = null;
    }

    private static final class Payload implements TextMessage, BinaryMessage {
        private final byte[] data;
        private String text;

        Payload(byte[] data) {
            this.data = data;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public byte[] getPayloadData() {
            return data;
        }
    }
}

// Stand-in for JSR 211's javax.microedition.content.ContentHandlerServer: hands out the invocation
// pending for its class once (the file written by Registry.invoke is removed when read).
package javax.microedition.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentHandlerServer {
    private final File pending;

    ContentHandlerServer(File pending) {
        this.pending = pending;
    }

    /** The pending invocation or null; with wait, polls until one comes. */
    public Invocation getRequest(boolean wait) {
        while (wait && !pending.isFile()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        try {
            Invocation invocation = Invocation.read(new DataInputStream(new ByteArrayInputStream(read(pending))));
            pending.delete();
            return invocation;
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}

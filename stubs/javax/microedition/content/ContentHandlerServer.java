// Stand-in for JSR 211's javax.microedition.content.ContentHandlerServer: hands out the invocation
// pending for its class once (the file written by Registry.invoke is removed when read).
package javax.microedition.content;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
            Invocation invocation = Invocation.read(new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(pending.toPath()))));
            pending.delete();
            return invocation;
        } catch (IOException e) {
            return null;
        }
    }

}

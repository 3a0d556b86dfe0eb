// Stand-in for JSR 211's javax.microedition.content.ContentHandlerException (an IOException).
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {
    public ContentHandlerException(String message) {
        super(message);
    }
}

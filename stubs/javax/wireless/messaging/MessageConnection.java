// Stand-in for JSR 120's javax.wireless.messaging.MessageConnection (opened as sms://, see
// org.microemu.cldc.sms.Connection in stubs/).
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}

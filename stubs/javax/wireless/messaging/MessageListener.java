// Stand-in for JSR 120's javax.wireless.messaging.MessageListener.
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}

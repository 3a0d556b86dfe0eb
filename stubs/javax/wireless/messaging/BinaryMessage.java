// Stand-in for JSR 120's javax.wireless.messaging.BinaryMessage.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();
}

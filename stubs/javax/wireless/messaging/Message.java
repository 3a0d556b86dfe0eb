// Stand-in for JSR 120's javax.wireless.messaging.Message (no member is called).
package javax.wireless.messaging;

public interface Message {
}

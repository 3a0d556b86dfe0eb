/*
 * Opens the SMS connection on port 16123 and attaches an IncomingMessageListener for the given
 * context. The connection is kept in a static field, and any call after a successful start is
 * refused with IllegalStateException.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;

public final class SmsListenerRegistrar {
    static MessageConnection connection;
    private static boolean listening = false;

    private SmsListenerRegistrar() {
    }

    static boolean startSmsListener(Object appContext) {
        if (listening) {
            throw new IllegalStateException();
        } else {
            try {
                // With a context, the port is opened only if the push registry lists it among
                // connections that have input waiting (listConnections(true)). A null context
                // skips this check.
                if (appContext != null) {
                    String[] connections;
                    int i;
                    if (((connections = PushRegistry.listConnections(true)) == null) ||
                            (connections.length <= 0)) {
                        return false;
                    }

                    boolean found = false;

                    for (i = 0; i < connections.length; ++i) {
                        if (connections[i].startsWith("sms://:16123")) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        return false;
                    }
                }

                connection = (MessageConnection) Connector.open("sms://:16123");
                IncomingMessageListener parser = new IncomingMessageListener(appContext);
                connection.setMessageListener(parser);
                // listening turns true only after success, so a failed attempt can be retried.
                listening = true;
                return true;
            } catch (Exception ex) {
                try {
                    // On failure, a connection that was opened is closed, but the static field
                    // still refers to it.
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception closing) {
                }
                return false;
            }
        }
    }
}

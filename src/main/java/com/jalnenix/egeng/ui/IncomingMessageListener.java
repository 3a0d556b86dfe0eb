/*
 * Reacts to incoming wireless messages only when they arrive on the connection held by
 * SmsListenerRegistrar, starting MessageReceiver with the element given at construction; other
 * connections are ignored.
 */
package com.jalnenix.egeng.ui;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Listener for waiting for incoming message.
 */
final class IncomingMessageListener implements MessageListener {
  private final Object target;

  IncomingMessageListener(Object element) {
    this.target = element;
  }

  public final void notifyIncomingMessage(MessageConnection conn) {
    if (conn != SmsListenerRegistrar.connection)
    {
      return;
    }
    MessageReceiver.start(conn, target);
  }
}

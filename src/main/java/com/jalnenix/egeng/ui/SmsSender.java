/*
 * Sends a text message through the wireless messaging API and returns an empty string on success,
 * or a description of the exception on failure.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender extends ScriptError {

  protected final String wmaStart(String number, String messageText) {
    try {
      MessageConnection mc = (MessageConnection) Connector.open("sms://" + number);
      try {
        TextMessage textMessage = (TextMessage) mc.newMessage("text");
        textMessage.setPayloadText(messageText);
        mc.send(textMessage);
      } finally {
        // The finally block closes the connection whether or not sending threw.
        mc.close();
      }
      return "";
    } catch (Exception e) {
      return "Failed to SMS, reason " + e + ", message " + e.getMessage();
    }
  }
}

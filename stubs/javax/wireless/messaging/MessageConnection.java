package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API's connection (JSR 120), which no package serves: only
 * the members the game calls.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    TextMessage newMessage(String type);

    void send(TextMessage message) throws IOException;
}

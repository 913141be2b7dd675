package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's text message (JSR 120): only the members the game
 * calls.
 */
public interface TextMessage {
    void setAddress(String address);

    void setPayloadText(String text);
}

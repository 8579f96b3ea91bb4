package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a message that a
 * MessageConnection sends. Only what the MIDlet calls is here.
 */
public interface Message {
}

/*
 * Registers a CallHandler for a named channel.
 */
package engine;

import channel.CallHandler;

public interface Messenger {
    void setMessageHandler(String channel, CallHandler handler);
}

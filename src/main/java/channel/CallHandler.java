/*
 * Receives a raw channel message together with the Reply used to answer it.
 */
package channel;

import messaging.Reply;

public interface CallHandler {
    void handleMethodCall(Object message, Reply reply);
}

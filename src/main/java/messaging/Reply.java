/*
 * Sends a single reply object back over a channel.
 */
package messaging;

public interface Reply {
    void reply(Object reply);
}

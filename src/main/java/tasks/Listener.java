/*
 * Forwarding hook whose default ignores the message.
 */
package tasks;

public interface Listener {
    default void forward(Object message) {
    }
}

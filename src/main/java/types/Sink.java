/*
 * Accepts values pushed to it.
 */
package types;

public interface Sink {
    void send(Object value);
}

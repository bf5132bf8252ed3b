/*
 * Marker interface with no methods.
 */
package messaging;

public interface BinaryMessenger {
}

/*
 * Checked exception for encoding failures, carrying a message only.
 */
package encoding;

public class EncodeException extends Exception {
    public EncodeException(String message) {
        super(message);
    }
}

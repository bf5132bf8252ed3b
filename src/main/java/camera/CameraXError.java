/*
 * Checked exception that adds an integer code to a message and a cause.
 */
package camera;

public class CameraXError extends Exception {
    public final int code;

    public CameraXError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}

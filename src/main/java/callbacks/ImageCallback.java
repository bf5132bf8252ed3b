/*
 * Callback for logging a diagnostic and for taking a result code with optional data.
 */
package callbacks;

public interface ImageCallback {
    void logDiagnostic();

    void onResultCode(int code, Object data);
}

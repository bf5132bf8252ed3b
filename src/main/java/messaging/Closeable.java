/*
 * Reports success with a result, or an error with details and a message.
 */
package messaging;

public interface Closeable {
    void onSuccess(Object result);

    void onError(Object details, String message);
}

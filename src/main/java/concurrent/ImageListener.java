/*
 * Receives either a result or a failure Throwable.
 */
package concurrent;

public interface ImageListener {
    void onResult(Object result);

    void onFailure(Throwable t);
}

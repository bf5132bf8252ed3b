/*
 * Three terminal outcomes: completion, exception or cancellation.
 */
package sync;

public interface PermitCounter {
    void onComplete();

    void onException(Exception e);

    void onCancel();
}

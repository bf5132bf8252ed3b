/*
 * Close callback whose default does nothing.
 */
package tasks;

public interface CloseListener {
    default void onCompleted(CloseEvent closeEvent) {
    }
}

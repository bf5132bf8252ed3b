/*
 * Throws IllegalStateException carrying message when expression is false.
 */
package common;

public class Preconditions {
    public static void checkState(String message, boolean expression) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}

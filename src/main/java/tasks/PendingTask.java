/*
 * CompletableFuture of Object with no added behavior.
 */
package tasks;

import java.util.concurrent.CompletableFuture;

public class PendingTask extends CompletableFuture<Object> {
}

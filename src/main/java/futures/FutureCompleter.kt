/*
 * CompletableFuture with listener-style helpers. addListener hands listener to executor after any
 * completion, normal or exceptional, and does so at once if the future is already done.
 */
package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class FutureCompleter : CompletableFuture<Any?>() {
  fun setException(error: Throwable) {
    completeExceptionally(error)
  }

  fun addListener(listener: Runnable, executor: Executor) {
    whenComplete { _, _ -> executor.execute(listener) }
  }
}

interface FutureResolver {
  fun onFutureResult(completer: FutureCompleter): Any?
}

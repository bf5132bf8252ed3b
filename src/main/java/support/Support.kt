/*
 * Shared helpers for logging bridge errors, wrapping a result in a one-element list, asserting the
 * main thread and supplying executors.
 */
package support

import android.os.Looper
import android.util.Log
import bridge.PigeonException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ErrorReporter {
  fun report(error: PigeonException) {
    Log.e("ErrorReporter", "${error.code}: ${error.errorMessage}")
  }
}

object ResultFactory {
  fun wrap(result: Any?): List<Any?> = listOf(result)
}

object ThreadChecker {
  fun checkMainThread() {
    // Throws IllegalStateException when called on any thread other than the main looper's.
    check(Looper.getMainLooper().isCurrentThread) { "Not in application's main thread" }
  }
}

object CameraExecutors {
  /**
   * A single cached pool, created once and shared by every caller, whose idle threads are reused.
   */
  private val io = Executors.newCachedThreadPool()

  fun ioExecutor(): Executor = io

  /**
   * Runs each task synchronously on the calling thread.
   */
  fun directExecutor(): Executor = Executor { it.run() }
}

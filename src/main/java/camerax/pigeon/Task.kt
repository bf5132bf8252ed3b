/*
 * Runnable that dispatches on kind: 5 passes value as the error to the CaptureRequest's onError,
 * 12 completes value's FutureCompleter with the FetchTask's result, and other kinds do nothing.
 */
package camerax.pigeon

import analysis.CaptureRequest
import analysis.RequestCallback
import camera.CameraXError
import camera.FetchTask
import futures.FutureCompleter

class AnalyzerRef(val requestId: Int, val callback: RequestCallback)

class Task(private val target: Any, private val kind: Int, private val value: Any?) : Runnable {
  override fun run() {
    when (kind) {
      5 -> (target as CaptureRequest).onError(value as CameraXError)
      12 -> {
        val completer = value as FutureCompleter
        try {
          completer.complete((target as FetchTask).fetch())
        } catch (e: Exception) {
          completer.setException(e)
        }
      }
    }
  }
}

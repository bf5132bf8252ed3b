package analysis

import camera.CameraXError
import camera.ImageHandle
import camerax.pigeon.AnalyzerRef
import futures.FutureCompleter
import java.util.concurrent.Executor

class CaptureRequest(val executor: Executor, var remainingRetries: Int, val onError: (CameraXError) -> Unit)

class RequestCallback(val request: CaptureRequest, val retryControl: ImageAnalyzer) {
  val captureCompleter = FutureCompleter()
  var completed = false

  fun markComplete() {
    completed = true
  }
}

class ImageAnalyzer {
  var currentRequest: AnalyzerRef? = null
  private var lastRequestId = 0

  /** Makes request the pending one, under the next id. */
  fun retry(request: CaptureRequest) {
    // Replaces any pending request, so the replaced callback never receives an image from this
    // analyzer.
    currentRequest = AnalyzerRef(++lastRequestId, RequestCallback(request, this))
  }

  /** Hands image to the pending request, or closes it when no request is waiting for one. */
  fun processImage(image: ImageHandle) {
    val callback = currentRequest?.callback
    // Frames nobody asked for are closed here, and a completed callback never takes a second
    // image.
    if (callback == null || callback.completed) {
      image.close()
      return
    }
    callback.markComplete()
    callback.captureCompleter.complete(image)
    currentRequest = null
  }
}

/*
 * Provides camera-side plumbing: error reporting that logs and then forwards a PigeonException,
 * small interfaces for image queues and fetches, and a session builder that fans stream updates
 * out to observers. SessionBuilder owns its observer list, and each observer gets every
 * updateStream state until it is removed.
 */
package camera

import android.util.Log
import bridge.PigeonException
import futures.FutureCompleter
import messaging.InstanceManager
import video.StreamUpdateObserver

class ChannelRegistrar(val manager: InstanceManager) {
  companion object {
    /**
     * Logs under apiName as "code: message" before invoking callback, so the entry is written even
     * if the callback throws.
     */
    fun reportError(error: PigeonException, apiName: String, callback: (PigeonException) -> Unit) {
      Log.e(apiName, "${error.code}: ${error.errorMessage}")
      callback(error)
    }

    fun reportChannelError(code: String, message: String, details: Any?, apiName: String, callback: (PigeonException) -> Unit) {
      reportError(PigeonException(code, message, details), apiName, callback)
    }

    /**
     * Concatenates each part's string form with no separator; a null part becomes "null".
     */
    fun join(vararg parts: Any?): String = parts.joinToString("")
  }
}

interface ImageQueue {
  fun acquireLatestImage(): ImageHandle?
}

interface ImageAvailableListener {
  fun onImageAvailable(imageQueue: ImageQueue)
}

interface FetchTask {
  fun fetch(): Any?
}

class CameraRepository {
  val lock = Any()
  var deinitCompleter: FutureCompleter? = null
}

class ExtraStore {
  val values = HashMap<String, Any?>()
}

class SessionBuilder {
  val options = ExtraStore()
  private val observers = ArrayList<StreamUpdateObserver>()

  /**
   * Duplicates are kept, so an observer added twice is called twice per update, and removeObserver
   * drops one occurrence.
   */
  fun addObserver(o: StreamUpdateObserver) {
    observers.add(o)
  }

  fun removeObserver(o: StreamUpdateObserver) {
    observers.remove(o)
  }

  fun updateStream(state: Any?) {
    // A copy, because an observer removes itself while it is called.
    observers.toList().forEach { it.onUpdate(state) }
  }
}

class VideoCaptureSession(val builder: SessionBuilder)

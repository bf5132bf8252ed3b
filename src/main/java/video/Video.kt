/*
 * Completes a future with the first stream state it sees and then unregisters itself from the
 * session builder. The shared released flag makes this happen once even when updates race.
 */
package video

import camera.VideoCaptureSession
import futures.FutureCompleter
import java.util.concurrent.atomic.AtomicBoolean

class StreamUpdateObserver(
  private val released: AtomicBoolean,
  private val completer: FutureCompleter,
  private val session: VideoCaptureSession
) {
  fun onUpdate(state: Any?) {
    if (released.compareAndSet(false, true)) {
      completer.complete(state)
      session.builder.removeObserver(this)
    }
  }
}

class ObserverRegistrar

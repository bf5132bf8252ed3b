package actions

import camera.VideoCaptureSession
import java.util.concurrent.atomic.AtomicBoolean
import video.StreamUpdateObserver

/**
 * Shares released with the StreamUpdateObserver, so whichever of the two runs first is the only
 * one to act.
 */
class Action(
  private val released: AtomicBoolean,
  private val session: VideoCaptureSession,
  private val observer: StreamUpdateObserver,
  private val kind: Int
) : Runnable {
  override fun run() {
    // The completer finished before any stream update, so the observer is no longer needed.
    if (released.compareAndSet(false, true)) {
      session.builder.removeObserver(observer)
    }
  }
}

/*
 * Keeps an executor and a released flag that release sets; repeated calls change nothing.
 */
package audio

import java.util.concurrent.Executor

class AudioSource(val executor: Executor) {
  var released = false

  fun release() {
    released = true
  }
}

/*
 * Sink interfaces for errors and results, plus a Runnable that for kind 14 releases an AudioSource
 * and then completes value's completer with null; other kinds do nothing.
 */
package handlers

import audio.AudioSource
import futures.FutureCompleter

interface ErrorSink {
  fun error(message: String)
}

interface ResultSink {
  fun success(result: Any?)
}

class ErrorHolder(val sink: ErrorSink)

class ReleaseTask(private val target: Any, private val kind: Int, private val value: Any?) : Runnable {
  override fun run() {
    when (kind) {
      14 -> {
        (target as AudioSource).release()
        (value as FutureCompleter).complete(null)
      }
    }
  }
}

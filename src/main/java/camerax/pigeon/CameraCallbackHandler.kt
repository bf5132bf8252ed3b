/*
 * Implements many single-method callback interfaces in one class, where each instance carries a
 * numeric kind and an untyped target. Each override casts target to the type it needs, and methods
 * with several behaviours switch on kind. handleMessage turns replies to outgoing channel calls
 * into responses or error reports, and handleMethodCall answers an incoming release request with a
 * wrapped reply. onFutureResult stores or schedules a completer and returns a tag string, and
 * onImageAvailable feeds images to an analyzer or fails or retries its pending request. Nothing
 * checks the kind and target pairing at construction, so a mismatch only shows up as a
 * ClassCastException when a callback runs.
 */
package camerax.pigeon

import actions.Action
import analysis.ImageAnalyzer
import async.ValueResult
import audio.AudioSource
import bridge.CameraApi
import bridge.InstanceHolder
import bridge.PigeonException
import bridge.ProxyHolder
import bridge.ReferenceRef
import bridge.ResultListener
import camera.CameraRepository
import camera.ChannelRegistrar
import camera.ExtraStore
import camera.FetchTask
import camera.ImageAvailableListener
import camera.ImageQueue
import camera.VideoCaptureSession
import camera.CameraXError
import camera.ImageHandle
import channel.CallHandler
import channel.ReplyHandler
import convert.Converter
import function.ValueFunction
import futures.FutureCompleter
import futures.FutureResolver
import handlers.ErrorHolder
import handlers.ErrorSink
import handlers.ReleaseTask
import handlers.ResultSink
import keyevent.Callback
import lists.Pigeon
import messaging.InstanceManager
import messaging.Reply
import org.json.JSONException
import org.json.JSONObject
import resource.ClosableResource
import support.CameraExecutors
import support.ErrorReporter
import support.ResultFactory
import support.ThreadChecker
import surface.DeferredFuture
import surface.SurfaceOutput
import tasks.CloseEvent
import tasks.CloseListener
import tasks.ErrorListener
import tasks.Listener
import transforms.AsyncTransform
import video.ObserverRegistrar
import video.StreamUpdateObserver
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

// One shared callback type; `kind` selects which behaviour an instance provides for `target`.
class CameraCallbackHandler : ImageAvailableListener, FutureResolver, Listener, CloseListener, ErrorListener, ValueFunction, AsyncTransform, ReplyHandler, CallHandler {
  /**
   * Selects the branch in handleMessage, forward, onFailure and onFutureResult, and the other
   * overrides ignore it. A value matched by no branch falls to that when's else branch, so an
   * unexpected kind gets the default behaviour instead of an error.
   */
  val kind: Int
  /**
   * Receives every callback, and its runtime type must match whatever the branch chosen by kind
   * casts it to.
   */
  val target: Any

  /**
   * Both values are stored as given, so a mismatched pair fails only when a callback later casts
   * target.
   */
  constructor(kind: Int, target: Any) {
    this.kind = kind
    this.target = target
  }

  /**
   * A List reply with more than one element is read as an error triple. A List with one element or
   * fewer means success and does nothing. Any non-List reply, including null, is treated as a
   * failed channel connection.
   */
  override fun handleMessage(message: Any?) {
    when (kind) {
      17 -> {
        // For kind 17 the target is another handler, and the Callback that receives the flag is
        // that handler's own target.
        val cameraCallbackHandler = target as CameraCallbackHandler
        // Defaults to false, so a null message or malformed JSON still produces a response. For
        // example, {"handled": true} yields onResponse(true), while a reply without that key
        // yields onResponse(false).
        var handled = false
        if (message != null) {
          val data = message as JSONObject
          try {
            handled = data.getBoolean("handled")
          } catch (e: JSONException) {
            // The parse error is only logged, and the callback below still runs with handled left
            // false.
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
          }
        }
        (cameraCallbackHandler.target as Callback).onResponse(handled)
      }

      19 -> {
        // The identifier is used only in the log lines below.
        val identifier = (target as ReferenceRef).identifier
        if (message is List<*>) {
          val errorList: List<*> = message
          // Error lists hold code, message and details in that order, and only details is read as
          // nullable.
          if (errorList.size > 1) {
            val error = PigeonException(
              errorList[0] as String,
              errorList[1] as String,
              errorList[2] as String?
            )
            ErrorReporter.report(error)
            Log.e(
              "PigeonProxyApiRegistrar",
              "Failed to remove Dart strong reference with identifier: $identifier"
            )
          }
        } else {
          // A reply that is not a List, such as null, is reported as a connection failure with
          // empty details.
          ErrorReporter.report(
            PigeonException(
              "channel-error",
              "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
              ""
            )
          )
          Log.e(
            "PigeonProxyApiRegistrar",
            "Failed to remove Dart strong reference with identifier: $identifier"
          )
        }
      }

      21 -> {
        // Kinds 21 to 27 and the default share one pattern and differ only in the type name passed
        // on and the holder type. InstanceHolder and ProxyHolder each only supply the callback
        // that receives the report.
        val callback = (target as InstanceHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          // This uses the same success rule as kind 19, so lists of one element or fewer report
          // nothing.
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "AspectRatioStrategy", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
            "", "AspectRatioStrategy", callback
          )
        }
      }

      22 -> {
        // The same handling as kind 21 applies, with Camera as the type name.
        val callback = (target as InstanceHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "Camera", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
            "", "Camera", callback
          )
        }
      }

      23 -> {
        val callback = (target as InstanceHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "Camera2CameraControl", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.",
            "", "Camera2CameraControl", callback
          )
        }
      }

      24 -> {
        // From here the target is a ProxyHolder, not an InstanceHolder, but the callback is used
        // the same way.
        val callback = (target as ProxyHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "Camera2CameraInfo", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.",
            "", "Camera2CameraInfo", callback
          )
        }
      }

      25 -> {
        val callback = (target as ProxyHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "CameraCharacteristics", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristics.pigeon_newInstance'.",
            "", "CameraCharacteristics", callback
          )
        }
      }

      26 -> {
        val callback = (target as ProxyHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "CameraCharacteristicsKey", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristicsKey.pigeon_newInstance'.",
            "", "CameraCharacteristicsKey", callback
          )
        }
      }

      27 -> {
        val callback = (target as InstanceHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "CameraControl", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraControl.pigeon_newInstance'.",
            "", "CameraControl", callback
          )
        }
      }

      else -> {
        // Every kind not listed above lands here and is reported under CameraInfo.
        val callback = (target as ProxyHolder).callback
        if (message is List<*>) {
          val error: List<*> = message
          if (error.size > 1) {
            ChannelRegistrar.reportError(
              PigeonException(
                error[0] as String,
                error[1] as String,
                error[2] as String?
              ), "CameraInfo", callback
            )
          }
        } else {
          ChannelRegistrar.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraInfo.pigeon_newInstance'.",
            "", "CameraInfo", callback
          )
        }
      }
    }
  }

  /**
   * Closes target on any close event, and the event itself is not inspected.
   */
  override fun onCompleted(closeEvent: CloseEvent) {
    val closeable = target as ClosableResource
    closeable.close()
  }

  /**
   * Looks up an instance by identifier, and message must be a Long or null or the cast throws.
   */
  override fun applyValue(message: Any?): Any? {
    val instanceManager = target as InstanceManager
    return instanceManager.getInstance(message as Long?)
  }

  /**
   * Kind 5 delivers the message as a success result, while every other kind hands it to a
   * Converter and drops the returned value.
   */
  override fun forward(message: Any?) {
    when (kind) {
      5 -> {
        val resultSink = target as ResultSink
        resultSink.success(message)
      }

      else -> {
        val converter = target as Converter
        converter.convert(message)
      }
    }
  }

  /**
   * When no image is available, or acquiring one throws IllegalStateException, the analyzer's
   * pending request is failed with an acquisition error. If that request still has retries left,
   * it is retried instead of having the error posted.
   */
  override fun onImageAvailable(imageQueue: ImageQueue) {
    val imageAnalyzer = target as ImageAnalyzer
    try {
      // This may be null when no image is queued, which leads to the failure path below.
      val image: ImageHandle? = imageQueue.acquireLatestImage()
      if (image != null) {
        imageAnalyzer.processImage(image)
        // Returning here skips the failure handling below.
        return
      }
      val analyzerRef = imageAnalyzer.currentRequest as AnalyzerRef?
      if (analyzerRef != null) {
        // The request is read twice, and the id captured here must match the second read below
        // before anything is failed.
        val requestId = analyzerRef.requestId
        val error = CameraXError(2, "Failed to acquire latest image", null)
        ThreadChecker.checkMainThread()
        val currentRef = imageAnalyzer.currentRequest as AnalyzerRef?
        // Only fail the request that was pending when the image could not be acquired.
        if (currentRef != null && currentRef.requestId == requestId) {
          val callback = currentRef.callback
          val request = callback.request
          ThreadChecker.checkMainThread()
          // A callback that is already completed is left alone, so a second failure cannot
          // complete it twice.
          if (!callback.completed) {
            ThreadChecker.checkMainThread()
            val remaining = request.remainingRetries
            val retried: Boolean
            // Consumes one retry. For example, remainingRetries 2 becomes 1 and retried is true,
            // while 0 stays 0 and the error is posted instead.
            if (remaining > 0) {
              request.remainingRetries = remaining - 1
              retried = true
            } else {
              retried = false
            }
            if (!retried) {
              ThreadChecker.checkMainThread()
              // The error is posted as a Task on the request's own executor only when no retry
              // remains.
              request.executor.execute(Task(request, 5, error))
            }
            // The callback is marked complete and its completer failed in both cases. So this
            // attempt's future always ends with the error, even when a retry follows.
            callback.markComplete()
            callback.captureCompleter.setException(error)
            if (retried) {
              // The retry runs only after the completer has failed, and it passes back the same
              // request with its decremented count.
              callback.retryControl.retry(request)
              return
            }
          }
        }
      }
    } catch (e: IllegalStateException) {
      // This follows the same path as above, except the error keeps the caught exception as its
      // cause.
      val analyzerRef = imageAnalyzer.currentRequest as AnalyzerRef?
      if (analyzerRef != null) {
        val requestId = analyzerRef.requestId
        val error = CameraXError(2, "Failed to acquire latest image", e)
        ThreadChecker.checkMainThread()
        val currentRef = imageAnalyzer.currentRequest as AnalyzerRef?
        if (currentRef != null && currentRef.requestId == requestId) {
          val callback = currentRef.callback
          val request = callback.request
          ThreadChecker.checkMainThread()
          if (!callback.completed) {
            ThreadChecker.checkMainThread()
            val remaining = request.remainingRetries
            var retried = false
            if (remaining > 0) {
              request.remainingRetries = remaining - 1
              retried = true
            }
            if (!retried) {
              ThreadChecker.checkMainThread()
              request.executor.execute(Task(request, 5, error))
            }
            callback.markComplete()
            callback.captureCompleter.setException(error)
            if (retried) {
              callback.retryControl.retry(request)
            }
          }
        }
      }
    }
  }

  override fun handleMethodCall(message: Any?, reply: Reply) {
    val cameraApi = target as CameraApi
    // The message must be a List whose first element is a Long identifier. Any other shape throws
    // here, before the try block, so no reply is sent.
    val identifier = (message as List<Any?>)[0] as Long
    var wrapped: List<*>
    try {
      // Releases the instance with that identifier, and a successful release replies with a
      // wrapped null.
      cameraApi.registrar.manager.release(identifier, ResultListener(cameraApi))
      wrapped = ResultFactory.wrap(null)
    } catch (exception: Throwable) {
      // A PigeonException passes its code, message and details through unchanged. Any other
      // Throwable becomes its simple class name, its toString, and a joined cause and stack trace.
      if (exception is PigeonException) {
        wrapped = Pigeon.toList(arrayOf<Any?>(exception.code, exception.errorMessage, exception.details))
      } else {
        wrapped = Pigeon.toList(
          arrayOf(
            exception.javaClass.simpleName,
            exception.toString(),
            ChannelRegistrar.join("Cause: ", exception.cause, ", Stacktrace: ", Log.getStackTraceString(exception))
          )
        )
      }
    }
    // Exactly one reply is sent for every call that reaches the try block, whether the release
    // succeeds or fails.
    reply.reply(wrapped)
  }

  /**
   * Both kinds send the localized message and fall back to toString when it is null. Kind 6
   * reaches its sink through an ErrorHolder, while other kinds use target as the sink.
   */
  override fun onFailure(t: Exception) {
    when (kind) {
      6 -> {
        val sink = (target as ErrorHolder).sink
        sink.error(t.localizedMessage ?: t.toString())
      }

      else -> {
        val sink = target as ErrorSink
        sink.error(t.localizedMessage ?: t.toString())
      }
    }
  }

  /**
   * Receives the completer of a new future, keeps it or schedules work with it, and returns a
   * string tag that describes that future.
   */
  override fun onFutureResult(completer: FutureCompleter): Any? {
    when (kind) {
      1 -> {
        val repository = target as CameraRepository
        // The completer is stored while the repository's lock is held.
        synchronized(repository.lock) {
          repository.deinitCompleter = completer
          return "CameraRepository-deinit"
        }
      }

      2 -> {
        val fetchTask = target as FetchTask
        // The fetch work runs on the I/O executor, and the completer travels with the Task.
        CameraExecutors.ioExecutor().execute(
          Task(
            fetchTask,
            12,
            completer
          )
        )
        // The tag adds the uptime in milliseconds, for example "task [fetch@12345]", so each tag
        // records when it was created.
        return fetchTask.toString() + " [fetch@" + SystemClock.uptimeMillis() + "]"
      }

      3 -> {
        val deferredFuture = target as DeferredFuture
        // The completer is stored on the future, and the tag uses the future's hashCode.
        deferredFuture.completer = completer
        return "SettableFuture hashCode: " + deferredFuture.hashCode()
      }

      4 -> {
        val surfaceOutput = target as SurfaceOutput
        // Only stores the completer, and nothing in this branch completes it.
        surfaceOutput.closeCompleter = completer
        return "SurfaceOutputImpl close future complete"
      }

      13 -> {
        val captureSession = target as VideoCaptureSession
        // The completer's hashCode is stored under the stream-update key in the builder's options,
        // and the returned tag formats the same hash in hex. For example, a hash of 255 gives the
        // key followed by [0xff].
        val resultHash = completer.hashCode()
        (captureSession.builder.options as ExtraStore).values.put(
          "androidx.camera.video.VideoCapture.streamUpdate",
          resultHash
        )
        // The same flag instance is given to both the observer and the listener Action.
        val releasedAtomic = AtomicBoolean(false)
        val streamObserver = StreamUpdateObserver(releasedAtomic, completer, captureSession)
        // The listener Action receives the same flag, session and observer, and it is added before
        // the observer is registered.
        completer.addListener(
          Action(
            releasedAtomic,
            captureSession,
            streamObserver,
            10
          ), CameraExecutors.directExecutor()
        )
        // The observer is registered last, after the option key and the completion listener are in
        // place.
        captureSession.builder.addObserver(streamObserver)
        return String.format(
          "%s[0x%x]",
          "androidx.camera.video.VideoCapture.streamUpdate",
          completer.hashCode()
        )
      }

      else -> {
        // The default kind queues release work on the audio source's own executor and passes the
        // completer with it.
        val audioSource = target as AudioSource
        audioSource.executor.execute(
          ReleaseTask(
            audioSource,
            14,
            completer
          )
        )
        return "AudioSource-release"
      }
    }
  }

  /**
   * Fixes kind 13, the onFutureResult branch that sets up stream-update observation for this
   * session.
   */
  constructor(registrar: ObserverRegistrar, captureSession: VideoCaptureSession) : this(
    13,
    captureSession
  )

  /**
   * Performs the same conversion as forward's default branch, but returns the result, which must
   * be a ValueResult or the cast throws.
   */
  override fun apply(input: Any?): ValueResult {
    return (target as Converter).convert(input) as ValueResult
  }
}

/*
 * Exercises CameraCallbackHandler, which takes an int kind plus a target and acts, depending on
 * both, as a reply handler, a callback, a lookup, a forwarder or a future resolver. Each test
 * builds handlers for one role and feeds them replies, frames or completers. It then checks the
 * effects on the target, on Robolectric's log through messages, or on a FutureCompleter through
 * failure. The got list gathers, in order, what targets receive.
 */
package camerax.pigeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import analysis.CaptureRequest;
import analysis.ImageAnalyzer;
import async.ValueResult;
import audio.AudioSource;
import bridge.CameraApi;
import bridge.InstanceHolder;
import bridge.PigeonException;
import bridge.ProxyHolder;
import bridge.ReferenceRef;
import camera.BufferImage;
import camera.CameraRepository;
import camera.CameraXError;
import camera.ChannelRegistrar;
import camera.FetchTask;
import camera.SessionBuilder;
import camera.VideoCaptureSession;
import convert.Converter;
import futures.FutureCompleter;
import handlers.ErrorHolder;
import handlers.ErrorSink;
import handlers.ResultSink;
import keyevent.Callback;
import kotlin.Unit;
import messaging.InstanceManager;
import resource.ClosableResource;
import surface.DeferredFuture;
import surface.SurfaceOutput;
import video.ObserverRegistrar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraCallbackHandlerTest {
    private final List<Object> got = new ArrayList<>();

    /**
     * Returns the text of each line logged under tag, in log order.
     */
    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    private static Throwable failure(FutureCompleter completer) {
        // Waits up to five seconds, requires the completer to have failed, and returns the
        // exception it was failed with.
        return assertThrows(ExecutionException.class, () -> completer.get(5, TimeUnit.SECONDS)).getCause();
    }

    @Test
    public void keyEventReplyTellsWhetherTheEventWasHandled() throws Exception {
        // Kind 17 reads the handled flag of a reply and passes it to the inner handler's Callback;
        // a null reply or one without the flag counts as false, and only one of the three replies
        // leaves a log line.
        CameraCallbackHandler handler = new CameraCallbackHandler(17, new CameraCallbackHandler(0, (Callback) got::add));
        handler.handleMessage(new JSONObject("{\"handled\": true}"));
        handler.handleMessage(null);
        handler.handleMessage(new JSONObject("{}"));
        assertEquals(List.of(true, false, false), got);
        assertEquals(1, messages("KeyEventChannel").size());
    }

    @Test
    public void referenceRemovalReplyReportsErrors() {
        // Kind 19 handles the reply to removing reference 7: a three-element list is logged as
        // code: message, a non-list as a channel-error about the connection, and a one-element
        // list logs nothing under ErrorReporter.
        CameraCallbackHandler handler = new CameraCallbackHandler(19, new ReferenceRef(7));
        handler.handleMessage(List.of("code", "message", "details"));
        handler.handleMessage("no list");
        handler.handleMessage(List.of("one"));
        assertEquals("code: message", messages("ErrorReporter").get(0));
        assertTrue(messages("ErrorReporter").get(1).startsWith("channel-error: Unable to establish connection"));
        assertEquals(2, messages("ErrorReporter").size());
        // The registrar tag gets two lines, the first naming identifier 7.
        assertEquals(2, messages("PigeonProxyApiRegistrar").size());
        assertTrue(messages("PigeonProxyApiRegistrar").get(0).endsWith("identifier: 7"));
    }

    @Test
    public void newInstanceRepliesReachTheHolderCallback() {
        String[] apis = {"AspectRatioStrategy", "Camera", "Camera2CameraControl", "Camera2CameraInfo",
                "CameraCharacteristics", "CameraCharacteristicsKey", "CameraControl", "CameraInfo"};
        // Kinds 21 to 28 map in order onto the eight API names, so kind 24 checks
        // Camera2CameraInfo; kinds 21 to 23 and 27 report through an InstanceHolder, the rest
        // through a ProxyHolder.
        for (int kind = 21; kind <= 28; kind++) {
            List<PigeonException> errors = new ArrayList<>();
            kotlin.jvm.functions.Function1<PigeonException, Unit> callback = e -> {
                errors.add(e);
                return Unit.INSTANCE;
            };
            boolean instance = kind <= 23 || kind == 27;
            CameraCallbackHandler handler = new CameraCallbackHandler(kind, instance ? new InstanceHolder(callback) : new ProxyHolder(callback));
            // An error list reaches the callback as a PigeonException with its code, message and
            // details; a non-list becomes a channel-error naming that API's pigeon_newInstance
            // channel.
            handler.handleMessage(List.of("code", "message", "details"));
            handler.handleMessage("no list");
            assertEquals(List.of("code", "message", "details"), List.of(errors.get(0).getCode(), errors.get(0).getErrorMessage(), errors.get(0).getDetails()));
            assertEquals("channel-error", errors.get(1).getCode());
            assertTrue(errors.get(1).getErrorMessage().endsWith("camera_android_camerax." + apis[kind - 21] + ".pigeon_newInstance'."));
        }
    }

    @Test
    public void completionClosesTheResource() {
        new CameraCallbackHandler(0, (ClosableResource) () -> got.add("closed")).onCompleted(new tasks.CloseEvent());
        assertEquals(List.of("closed"), got);
    }

    @Test
    public void instanceIsLookedUpByIdentifier() {
        InstanceManager manager = new InstanceManager();
        manager.addInstance("camera", 3L);
        CameraCallbackHandler handler = new CameraCallbackHandler(0, manager);
        // applyValue looks the identifier up in the InstanceManager; an unknown identifier gives
        // null.
        assertEquals("camera", handler.applyValue(3L));
        assertNull(handler.applyValue(4L));
    }

    @Test
    public void messagesAreForwardedByKind() {
        // Kind 5 passes the value to a ResultSink and kind 0 to a Converter; apply returns the
        // converter's ValueResult, whose value here is the input.
        new CameraCallbackHandler(5, (ResultSink) got::add).forward("result");
        Converter converter = value -> {
            got.add(value);
            return new ValueResult(value);
        };
        new CameraCallbackHandler(0, converter).forward("converted");
        assertEquals("applied", new CameraCallbackHandler(0, converter).apply("applied").getValue());
        assertEquals(List.of("result", "converted", "applied"), got);
    }

    @Test
    public void availableImageGoesToThePendingRequestOrRetries() throws Exception {
        ImageAnalyzer analyzer = new ImageAnalyzer();
        CaptureRequest request = new CaptureRequest(Runnable::run, 1, error -> {
            got.add(error);
            return Unit.INSTANCE;
        });
        CameraCallbackHandler handler = new CameraCallbackHandler(0, analyzer);
        // retry makes the request current; an image handed over then completes its capture
        // completer and clears the current request.
        analyzer.retry(request);
        AnalyzerRef first = analyzer.getCurrentRequest();
        BufferImage frame = new BufferImage(4, 4);
        handler.onImageAvailable(() -> frame);
        assertSame(frame, first.getCallback().getCaptureCompleter().get());
        assertNull(analyzer.getCurrentRequest());

        analyzer.retry(request);
        AnalyzerRef second = analyzer.getCurrentRequest();
        // A null image fails the completer with code 2 but, with a retry left, spends it and
        // issues a new current request, id 3, without calling the error callback.
        handler.onImageAvailable(() -> null);
        assertEquals(2, ((CameraXError) failure(second.getCallback().getCaptureCompleter())).code);
        assertEquals(0, request.getRemainingRetries());
        assertEquals(3, analyzer.getCurrentRequest().getRequestId());
        assertTrue(got.isEmpty());

        AnalyzerRef third = analyzer.getCurrentRequest();
        IllegalStateException busy = new IllegalStateException("busy");
        // With no retries left, a throwing supplier fails both the completer and the error
        // callback with a CameraXError wrapping the thrown exception, and the current request
        // stays the same.
        handler.onImageAvailable(() -> {
            throw busy;
        });
        assertSame(busy, failure(third.getCallback().getCaptureCompleter()).getCause());
        assertEquals(1, got.size());
        assertSame(busy, ((CameraXError) got.get(0)).getCause());
        assertSame(third, analyzer.getCurrentRequest());
    }

    @Test
    public void releaseCallRemovesTheInstanceOrRepliesTheError() {
        InstanceManager manager = new InstanceManager();
        manager.addInstance("camera", 5L);
        CameraCallbackHandler handler = new CameraCallbackHandler(0, new CameraApi(new ChannelRegistrar(manager)));
        // The identifier arrives in a one-element list; the first call removes instance 5 and
        // replies [null], and the second finds nothing and replies a list of class name, message,
        // and cause with stack trace.
        handler.handleMethodCall(List.of(5L), got::add);
        handler.handleMethodCall(List.of(5L), got::add);
        assertEquals(Arrays.asList((Object) null), got.get(0));
        assertNull(manager.getInstance(5L));
        List<?> error = (List<?>) got.get(1);
        assertEquals("IllegalArgumentException", error.get(0));
        assertTrue(((String) error.get(1)).startsWith("java.lang.IllegalArgumentException: "));
        assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"));
    }

    @Test
    public void failureMessageGoesToTheSink() {
        ErrorSink sink = got::add;
        // The sink receives the exception's message, or its class name when the message is null.
        new CameraCallbackHandler(6, new ErrorHolder(sink)).onFailure(new Exception("boom"));
        new CameraCallbackHandler(0, sink).onFailure(new Exception());
        assertEquals(List.of("boom", "java.lang.Exception"), got);
    }

    @Test
    public void futureResolversHoldOrCompleteTheCompleter() throws Exception {
        FutureCompleter completer = new FutureCompleter();
        CameraRepository repository = new CameraRepository();
        // Kinds 1, 3 and 4 store the completer in the target for later; kind 1 also returns the
        // tag CameraRepository-deinit.
        assertEquals("CameraRepository-deinit", new CameraCallbackHandler(1, repository).onFutureResult(completer));
        assertSame(completer, repository.getDeinitCompleter());
        DeferredFuture deferred = new DeferredFuture();
        new CameraCallbackHandler(3, deferred).onFutureResult(completer);
        assertSame(completer, deferred.getCompleter());
        SurfaceOutput output = new SurfaceOutput();
        new CameraCallbackHandler(4, output).onFutureResult(completer);
        assertSame(completer, output.getCloseCompleter());

        FetchTask task = () -> "fetched";
        // Kind 2 runs the fetch and completes the completer with its result, or fails it with
        // exactly the thrown exception; the tag begins with the task's text followed by [fetch@.
        assertTrue(((String) new CameraCallbackHandler(2, task).onFutureResult(completer)).startsWith(task + " [fetch@"));
        assertEquals("fetched", completer.get(5, TimeUnit.SECONDS));
        FutureCompleter failing = new FutureCompleter();
        IllegalStateException broken = new IllegalStateException();
        new CameraCallbackHandler(2, (FetchTask) () -> {
            throw broken;
        }).onFutureResult(failing);
        assertSame(broken, failure(failing));

        AudioSource audio = new AudioSource(Runnable::run);
        FutureCompleter release = new FutureCompleter();
        // The AudioSource runs work on the calling thread through Runnable::run, so release has
        // finished and the completer is done when onFutureResult returns.
        assertEquals("AudioSource-release", new CameraCallbackHandler(0, audio).onFutureResult(release));
        assertTrue(audio.getReleased() && release.isDone());
    }

    @Test
    public void streamUpdateCompletesOrIsRemovedOnCancel() throws Exception {
        SessionBuilder builder = new SessionBuilder();
        VideoCaptureSession session = new VideoCaptureSession(builder);
        // Reflection reads the builder's private observers list so the test can see observers
        // being added and removed.
        Field field = SessionBuilder.class.getDeclaredField("observers");
        field.setAccessible(true);
        List<?> observers = (List<?>) field.get(builder);
        FutureCompleter updated = new FutureCompleter();
        String key = "androidx.camera.video.VideoCapture.streamUpdate";
        Object tag = new CameraCallbackHandler(new ObserverRegistrar(), session).onFutureResult(updated);
        // The tag is the stream-update key plus the completer's hash in hex, for example key[0x1f]
        // for hash 31, and the same hash is stored under the key in the builder's options.
        assertEquals(String.format("%s[0x%x]", key, updated.hashCode()), tag);
        assertEquals(updated.hashCode(), builder.getOptions().getValues().get(key));
        // A stream update completes the completer with the new state and removes its observer.
        builder.updateStream("state");
        assertEquals("state", updated.get());
        assertTrue(observers.isEmpty());

        FutureCompleter canceled = new FutureCompleter();
        // Kind 13 adds an observer for the session, and cancelling the completer removes it again.
        new CameraCallbackHandler(13, session).onFutureResult(canceled);
        assertEquals(1, observers.size());
        canceled.cancel(false);
        assertTrue(observers.isEmpty());
    }
}

/*
 * Robolectric tests that drive MultiHandler through each role its kind and target select:
 * recording end, input buffers, latches, flow emission, renderer holding, profile-install logging,
 * chained futures and window layout listeners. Each test builds plain objects, calls the handler,
 * and then checks the effects on those objects or on ShadowLog.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;
import codec.InputBuffer;
import codec.InstanceManager;
import concurrent.Result;
import futures.ChainedFuture;
import io.flutter.embedding.engine.renderer.l_2;
import kotlin.Unit;
import layout.ListenerRegistration;
import layout.WindowExtension;
import rendering.RendererHolder;
import video.Recording;
import video.RecordingSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallbackJobsTest {
    /**
     * Every session starts with an active recording and pending reason 4, so the success case can
     * check that 4 is used, while error selects the failure path.
     */
    private static RecordingSession session(Throwable error) {
        RecordingSession session = new RecordingSession();
        session.activeRecording = new Recording();
        session.pendingReason = 4;
        session.error = error;
        return session;
    }

    @Test
    public void recordingEndFinishesWithTheRightCode() {
        RecordingSession session = session(null);
        Recording recording = session.activeRecording;
        // Kind 22 success stamps pending reason 4 on the recording and clears the session's active
        // recording.
        new MultiHandler(22, session).onResult(List.of());
        assertEquals(Integer.valueOf(4), recording.errorCode);
        assertNull(session.activeRecording);

        session = session(null);
        recording = session.activeRecording;
        // With no session error, a failure must give code 8.
        new MultiHandler(22, session).onFailure(new IOException());
        assertEquals(Integer.valueOf(8), recording.errorCode);
        session = session(new IOException());
        recording = session.activeRecording;
        // With a session error present, the same failure must give code 6 instead.
        new MultiHandler(22, session).onFailure(new IOException());
        assertEquals(Integer.valueOf(6), recording.errorCode);

        session = session(null);
        session.activeRecording.stopped = true;
        // A stopped recording must be left alone, with no error code set.
        new MultiHandler(22, session).onFailure(new IOException());
        assertNull(session.activeRecording.errorCode);
        session.activeRecording = null;
        // With no active recording, onFailure must throw IllegalStateException with exactly this
        // message.
        MultiHandler handler = new MultiHandler(22, session);
        assertEquals("In-progress recording shouldn't be null",
                assertThrows(IllegalStateException.class, () -> handler.onFailure(new IOException())).getMessage());
    }

    @Test
    public void inputBufferIsAttachedAndSubmitted() {
        ByteBuffer data = ByteBuffer.allocate(4);
        List<ByteBuffer> queue = new ArrayList<>();
        // The recorder always returns data and the executor runs tasks inline, so every effect is
        // visible as soon as onResult returns.
        MultiHandler handler = new MultiHandler(0, new InstanceManager(() -> data, Runnable::run));
        InputBuffer buffer = new InputBuffer(queue);
        handler.onResult(buffer);
        assertSame(data, buffer.data);
        assertTrue(buffer.submitted);
        assertEquals(List.of(data), queue);

        InputBuffer canceled = new InputBuffer(queue);
        canceled.canceled.set(true);
        // A canceled buffer still gets data attached, but the handler must throw before
        // submitting, so the queue stays at one entry.
        assertThrows(IllegalStateException.class, () -> handler.onResult(canceled));
        assertSame(data, canceled.data);
        assertEquals(1, queue.size());

        IOException cause = new IOException();
        // The failure must be recorded on the manager as code 0 with a fixed message and the
        // original cause.
        handler.onFailure(cause);
        InstanceManager manager = (InstanceManager) handler.target;
        assertEquals(0, manager.error.code);
        assertEquals("Unable to acquire InputBuffer.", manager.error.getMessage());
        assertSame(cause, manager.error.getCause());
    }

    @Test
    public void latchIsReleasedByEachCompletion() {
        MultiHandler[] handlers = {new MultiHandler(13), new MultiHandler(13), new MultiHandler(13), new MultiHandler(13)};
        handlers[0].onResult(null);
        handlers[1].onComplete();
        handlers[2].onException(new Exception());
        handlers[3].onCancel();
        for (int i = 0; i < 4; i++) {
            // Result, completion and exception must each count their latch down to 0, while cancel
            // leaves its latch at 1.
            assertEquals(i < 3 ? 0 : 1, ((CountDownLatch) handlers[i].target).getCount());
        }
    }

    @Test
    public void flowValueReachesTheConsumer() {
        List<Object> accepted = new ArrayList<>();
        // emit is called with a null continuation and must return Unit.INSTANCE after handing the
        // value to the consumer.
        assertSame(Unit.INSTANCE, new MultiHandler(0, (consumers.ValueConsumer) accepted::add).emit("v", null));
        assertEquals(List.of("v"), accepted);
    }

    @Test
    public void rendererIsSetAndReleased() {
        RendererHolder holder = new RendererHolder();
        l_2 renderer = new l_2();
        MultiHandler handler = new MultiHandler(0, holder);
        // setRenderer must store the renderer in the holder, and release must clear it back to
        // null.
        handler.setRenderer(renderer);
        assertSame(renderer, holder.renderer);
        handler.release();
        assertNull(holder.renderer);
    }

    @Test
    public void profileInstallResultsAreLoggedAndKept() {
        ProfileInstallReceiver receiver = new ProfileInstallReceiver();
        MultiHandler handler = new MultiHandler(0, receiver);
        IOException e = new IOException();
        // Code 1 must be kept on the receiver; codes 1, 7 and 9 each log once, with 9 logged as an
        // empty message.
        handler.onResultCode(1, null);
        assertEquals(1, receiver.resultCode);
        handler.onResultCode(7, e);
        handler.onResultCode(9, null);
        handler.logDiagnostic();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(new ShadowLog.LogItem(Log.DEBUG, "ProfileInstaller", "RESULT_INSTALL_SUCCESS", null), logs.get(0));
        // Code 7 must log at error level with the exception attached.
        assertEquals(new ShadowLog.LogItem(Log.ERROR, "ProfileInstaller", "RESULT_IO_EXCEPTION", e), logs.get(1));
        assertEquals(new ShadowLog.LogItem(Log.DEBUG, "ProfileInstaller", "", null), logs.get(2));
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", logs.get(3).msg);
    }

    @Test
    public void chainedFutureResultIsSetOnce() {
        ChainedFuture future = new ChainedFuture();
        MultiHandler handler = new MultiHandler(0, future);
        Result first = new Result(1);
        // The first setResult returns a FutureChain description of the future; a second call must
        // throw and leave the first result in place.
        assertEquals("FutureChain[" + future + "]", handler.setResult(first));
        assertEquals("The result can only set once!",
                assertThrows(IllegalStateException.class, () -> handler.setResult(new Result(2))).getMessage());
        assertSame(first, future.result);
    }

    @Test
    public void windowLayoutListenerForwardsUntilRemoved() throws Exception {
        WindowExtension extension = new WindowExtension();
        List<Object> sent = new ArrayList<>();
        MultiHandler handler = new MultiHandler(0, getClass().getClassLoader());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Each published layout must pass through the translator and reach the sink until the
        // registration is removed, so only "folded" arrives.
        ListenerRegistration registration = handler.registerWindowLayoutListener(extension, sent::add, activity, info -> "layout " + info);
        extension.publish("folded");
        registration.remove();
        extension.publish("flat");
        assertEquals(List.of("layout folded"), sent);
        // Registration finds the listener methods on the extension object, so a plain Object must
        // fail with NoSuchMethodException.
        assertThrows(NoSuchMethodException.class, () -> handler.registerWindowLayoutListener(new Object(), sent::add, activity, info -> info));
    }
}

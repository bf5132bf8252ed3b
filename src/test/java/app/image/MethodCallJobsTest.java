/*
 * Checks MultiHandler as a method-call and callback handler. Each test builds it around one
 * collaborator (a connectivity manager, a string lookup, a RecordingResult, a channel registrar or
 * a pending task), then sends calls or callbacks. It compares the answers RecordingResult wrote
 * down, in order, with expected strings, and method names the handler does not know are answered
 * notImplemented.
 */
package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import actions.ActionHandler;
import channel.CallHandler;
import codec.Reply;
import localization.StringLookup;
import tasks.PendingTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MethodCallJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final RecordingResult result = new RecordingResult();

    @Test
    public void networkCheckDescribesTheActiveTransport() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        MultiHandler handler = new MultiHandler(11, new ActionHandler(0, manager));
        // Before any capabilities are set, the active network answers as mobile; once wifi
        // transport is added to it, the same call answers wifi.
        handler.onMethodCall(new Reply("check", null), result);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        handler.onMethodCall(new Reply("check", null), result);
        handler.onMethodCall(new Reply("listen", null), result);
        assertEquals(List.of("success mobile", "success wifi", "notImplemented"), result.answers);
    }

    @Test
    public void localizedStringIsLookedUpInTheGivenLocale() throws Exception {
        MultiHandler handler = new MultiHandler(0, new Reply(null, new StringLookup(context)));
        String method = "Localization.getStringResource";
        // With locale fr the cancel string comes back as Annuler; without a locale it is Cancel,
        // the default locale's text.
        handler.onMethodCall(new Reply(method, new JSONObject("{\"key\": \"android:string/cancel\", \"locale\": \"fr\"}")), result);
        handler.onMethodCall(new Reply(method, new JSONObject("{\"key\": \"android:string/cancel\"}")), result);
        // A missing key is answered as an error with code error rather than thrown.
        handler.onMethodCall(new Reply(method, new JSONObject("{\"locale\": \"fr\"}")), result);
        handler.onMethodCall(new Reply("other", null), result);
        // A handler whose Reply holds no lookup, given null arguments, writes no answer at all,
        // which is why only four answers are expected.
        new MultiHandler(0, new Reply(null, null)).onMethodCall(new Reply(method, null), result);
        assertEquals(List.of("success Annuler", "success Cancel", "error error No value for key null", "notImplemented"), result.answers);
    }

    @Test
    public void permissionErrorsAreAnsweredByCode() {
        MultiHandler handler = new MultiHandler(0, result);
        // null answers true, DENIED answers false, a pending request is an error under its own
        // code, and any other code becomes the generic error.
        handler.reportPermissionError(null);
        handler.reportPermissionError("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED");
        handler.reportPermissionError("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING");
        handler.reportPermissionError("SOMETHING_ELSE");
        assertEquals(List.of("success true", "success false",
                "error MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING Another request is ongoing and multiple requests cannot be handled at once. null",
                "error MOBILE_SCANNER_GENERIC_ERROR An unknown error occurred. null"), result.answers);
    }

    @Test
    public void mouseCursorChannelCompletesThePendingTask() throws Exception {
        List<Object> registered = new ArrayList<>();
        // The constructor registers the mouse-cursor channel at once through the given registrar;
        // target is assigned only afterwards, yet the call below still reaches it.
        MultiHandler handler = new MultiHandler((channel, callHandler) -> registered.add(List.of(channel, callHandler)));
        PendingTask task = new PendingTask();
        handler.target = new ActionHandler(0, task);
        List<?> registration = (List<?>) registered.get(0);
        assertEquals("flutter/mousecursor", registration.get(0));
        List<Object> replies = new ArrayList<>();
        ((CallHandler) registration.get(1)).handleMethodCall(
                new JSONObject("{\"method\": \"setCursor\", \"args\": {\"kind\": \"click\"}}"), replies::add);
        assertTrue(task.isDone());
        // The reply is a JSONArray holding true, not a bare boolean.
        assertEquals("[true]", replies.get(0).toString());
        assertEquals(JSONArray.class, replies.get(0).getClass());
    }

    @Test
    public void cursorNotificationCompletesTheTask() {
        PendingTask task = new PendingTask();
        new MultiHandler(new ActionHandler(0, task)).notifyCursorChanged();
        assertTrue(task.isDone());
    }

    @Test
    public void sqliteResultsAreHandedToTheMethodResult() {
        MultiHandler handler = new MultiHandler(0, result);
        handler.onSuccess(3);
        // onError takes the details first and the message second; the answer uses code
        // sqlite_error, message no such table and details details.
        handler.onError("details", "no such table");
        assertEquals(List.of("success 3", "error sqlite_error no such table details"), result.answers);
    }
}

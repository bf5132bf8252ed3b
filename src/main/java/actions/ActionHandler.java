/*
 * Serves both as a method-call listener and as a value function, with the kind fixed at
 * construction choosing the behavior, and adds a static helper that names a network's transport.
 * onMethodCall handles kind 28 by casting target to MultiHandler, notifying it and replying true.
 * Every other kind is answered with notImplemented.
 */
package actions;

import android.net.NetworkCapabilities;

import app.image.MultiHandler;
import channels.MethodResult;
import codec.Reply;
import function.ValueFunction;
import tasks.ActionListener;

public class ActionHandler implements ActionListener, ValueFunction {
    public final int kind;
    public Object target;

    /**
     * Kind 0 with a null target, so onMethodCall on this handler always replies notImplemented.
     */
    public ActionHandler() {
        this(0, null);
    }

    public ActionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Copies kind and the target reference that src holds at this moment, so a later assignment to
     * src.target does not reach the copy.
     */
    public ActionHandler(ActionHandler src) {
        this(src.kind, src.target);
    }

    @Override
    public void onMethodCall(Reply call, MethodResult result) {
        // Kind 28 handles the mouse cursor channel for the MultiHandler that owns it.
        switch (kind) {
            case 28:
                ((MultiHandler) target).notifyCursorChanged();
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns its input for every kind, so a transform through this handler yields the same object
     * it was given.
     */
    @Override
    public Object applyValue(Object value) {
        // Kind 25 hands the submitted buffer's data on unchanged.
        return value;
    }

    /**
     * Checks transports in a fixed order and returns the first match, so capabilities with both
     * wifi and VPN give "wifi"; null gives "none", and a network with none of the five gives
     * "other".
     */
    public static String describeNetwork(NetworkCapabilities caps) {
        if (caps == null) {
            return "none";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return "bluetooth";
        }
        return "other";
    }
}

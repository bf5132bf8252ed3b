/*
 * Handles one decoded method call and answers through the MethodResult.
 */
package tasks;

import channels.MethodResult;
import codec.Reply;

public interface ActionListener {
    void onMethodCall(Reply call, MethodResult result);
}

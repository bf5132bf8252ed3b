/*
 * JSON codec for method calls: it decodes a call object's method and args, encodes success as a
 * one-element array, and encodes an error as a code, message and details array.
 */
package messaging;

import codec.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCodec {
    public static final MessageCodec instance = new MessageCodec();

    public Reply decodeMethodCall(Object message) {
        // The message must be a JSONObject; opt turns a missing key into null.
        JSONObject call = (JSONObject) message;
        return new Reply((String) call.opt("method"), call.opt("args"));
    }

    public Object encodeSuccess(Object result) {
        return new JSONArray().put(result);
    }

    public Object encodeError(String code, String message, Object details) {
        return new JSONArray().put(code).put(message).put(details);
    }
}

/*
 * A named channel over a Messenger that decodes incoming messages with MessageCodec and routes
 * each one to an ActionListener. setMessageHandler wraps the listener in a CallHandler. That
 * handler's MethodResult encodes the outcome with the same codec and sends it through the Reply
 * that came with the message.
 */
package platform;

import channels.MethodResult;
import engine.Messenger;
import messaging.MessageCodec;
import tasks.ActionListener;

import java.util.concurrent.Executor;

public class MessageChannel {
    public final Messenger messenger;
    public final String name;
    public final MessageCodec codec;
    public final Executor executor;
    public final boolean enabled;

    public MessageChannel(Messenger messenger, String name, MessageCodec codec, Executor executor, boolean enabled) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.executor = executor;
        this.enabled = enabled;
    }

    /** Registers handler for the method calls that arrive on this channel. */
    public void setMessageHandler(ActionListener handler) {
        // A fresh MethodResult is made for each message, so every answer goes to the reply of the
        // call that produced it.
        messenger.setMessageHandler(name, (message, reply) -> handler.onMethodCall(codec.decodeMethodCall(message), new MethodResult() {
            @Override
            public void success(Object result) {
                reply.reply(codec.encodeSuccess(result));
            }

            @Override
            public void error(String code, String errorMessage, Object details) {
                reply.reply(codec.encodeError(code, errorMessage, details));
            }

            @Override
            public void notImplemented() {
                // Not implemented is signalled by a null reply rather than by an encoded value.
                reply.reply(null);
            }
        }));
    }
}

/*
 * Immutable bundle of a messenger, a name, a KeyEventCodec, a kind number and an enabled flag; it
 * holds values only and has no behavior.
 */
package core;

import messaging.BinaryMessenger;
import messaging.KeyEventCodec;

public class FetchTask {
    public final BinaryMessenger messenger;
    public final String name;
    public final KeyEventCodec codec;
    public final int kind;
    public final boolean enabled;

    public FetchTask(BinaryMessenger messenger, String name, KeyEventCodec codec, int kind, boolean enabled) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.kind = kind;
        this.enabled = enabled;
    }
}

/*
 * Stateless codec with a shared singleton instance.
 */
package messaging;

public class KeyEventCodec {
    public static final KeyEventCodec instance = new KeyEventCodec();
}

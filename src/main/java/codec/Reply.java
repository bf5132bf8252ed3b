/*
 * Immutable pair of a method name and its payload.
 */
package codec;

public class Reply {
    public final String method;
    public final Object payload;

    public Reply(String method, Object payload) {
        this.method = method;
        this.payload = payload;
    }
}

/*
 * Immutable holder for one value, which may be null.
 */
package concurrent;

public class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }
}

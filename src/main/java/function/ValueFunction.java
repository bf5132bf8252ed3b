/*
 * Maps one value to another; Futures.transform applies it.
 */
package function;

public interface ValueFunction {
    Object applyValue(Object value);
}

/*
 * Converts a window layout info object into another value.
 */
package windowinfo;

public interface LayoutCallback {
    Object translate(Object windowLayoutInfo);
}

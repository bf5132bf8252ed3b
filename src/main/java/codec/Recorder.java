/*
 * Supplies an input ByteBuffer on request.
 */
package codec;

import java.nio.ByteBuffer;

public interface Recorder {
    ByteBuffer getInputBuffer();
}

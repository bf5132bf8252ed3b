/*
 * Image abstraction exposing size, per-plane buffers with row and pixel strides, and close.
 */
package camera;

import java.nio.ByteBuffer;

public interface ImageHandle {
    Plane[] getPlanes();

    int getWidth();

    int getHeight();

    void close();

    interface Plane {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}

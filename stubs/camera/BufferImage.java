// Stand-in for a camera frame (a device's image): planes over ByteBuffers.
package camera;

import java.nio.ByteBuffer;

public class BufferImage implements ImageHandle {
    public boolean closed;
    private final int width;
    private final int height;
    private final Plane[] planes;

    public BufferImage(int width, int height, Plane... planes) {
        this.width = width;
        this.height = height;
        this.planes = planes;
    }

    public static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Plane() {
            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }

            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }
        };
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        closed = true;
    }
}

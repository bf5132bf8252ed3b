/*
 * Builds JPEG bytes from a crop of a planar image. encodeJpeg converts each cropped pixel to ARGB,
 * using sample to read plane bytes through their strides and clamp to round each channel into
 * 0..255. It then compresses through Bitmap and splices an APP1 segment in after the first two
 * output bytes.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.Rect;

import camera.ImageHandle;
import encoding.EncodeException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageEncoder {
    /**
     * Encodes the YUV_420_888 pixels inside crop as a JPEG whose Exif Orientation tells the
     * rotation.
     */
    public static byte[] encodeJpeg(ImageHandle image, Rect crop, int quality, int rotation) throws EncodeException {
        // Any crop that reaches past the image edges is rejected before planes are read, so sample
        // never indexes outside the crop's bounds.
        if (!new Rect(0, 0, image.getWidth(), image.getHeight()).contains(crop)) {
            throw new EncodeException("Crop " + crop + " is not inside the image.");
        }
        ImageHandle.Plane[] planes = image.getPlanes();
        int width = crop.width();
        int height = crop.height();
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = crop.left + x;
                int py = crop.top + y;
                int luma = sample(planes[0], px, py);
                // Chroma is read at half resolution, so pixel (5, 3) takes chroma from (2, 1), and
                // both chroma values are centered by subtracting 128.
                int u = sample(planes[1], px / 2, py / 2) - 128;
                int v = sample(planes[2], px / 2, py / 2) - 128;
                // Example: luma 100 with u 0 and v 50 gives r = round(170.1) = 170, g =
                // round(64.29) = 64 and b = 100.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                // Packs an opaque pixel as alpha, red, green and blue bytes, the int layout that
                // createBitmap reads for ARGB_8888.
                colors[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new EncodeException("Bitmap.compress failed.");
        }
        byte[] jpeg = out.toByteArray();
        // Only 90, 180 and 270 map to 6, 3 and 8; 0 and any other value map to 1.
        int orientation = rotation == 90 ? 6 : rotation == 180 ? 3 : rotation == 270 ? 8 : 1;
        // APP1 segment: "Exif\0\0", a big-endian TIFF header and IFD0 with the Orientation entry.
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
                0, 0, 0, 0};
        // The segment goes after the first two bytes, which ExifReader requires to be the
        // start-of-image marker, so the Exif data comes before the rest of the JPEG.
        ByteBuffer result = ByteBuffer.allocate(jpeg.length + app1.length);
        result.put(jpeg, 0, 2).put(app1).put(jpeg, 2, jpeg.length - 2);
        return result.array();
    }

    private static int sample(ImageHandle.Plane plane, int x, int y) {
        // Offset is y times row stride plus x times pixel stride, read unsigned; with row stride
        // 640 and pixel stride 2, point (3, 1) reads byte 646.
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xFF;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}

/*
 * Drives MultiHandler's image jobs under Robolectric: a padded YUV frame or a JPEG frame goes into
 * a request and comes out as a ProcessedImage holding JPEG bytes. It also covers the EXIF reader,
 * the quirk-driven JPEG trimming and end search, and bitmap decoding. The closed flag on the
 * BufferImage stub lets each test check that processImage closes the frame, both on success and on
 * each failure tested.
 */
package app.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import actions.ActionHandler;
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk;
import camera.BufferImage;
import camera.CameraXError;
import decoding.DecodeOptions;
import imaging.ExifReader;
import processing.ProcessedImage;
import requests.ImageRequest;
import streams.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    /** A red frame: Y rows padded past the width, U and V interleaved with a pixel stride of 2. */
    private static BufferImage yuvFrame(int width, int height) {
        // Each Y row is 8 bytes longer than the width, so a row stride of width + 8 checks that
        // the encoder steps by stride and skips the padding; with the chroma bytes below, this
        // gives the red the first test checks for.
        ByteBuffer y = ByteBuffer.allocate((width + 8) * height);
        while (y.hasRemaining()) {
            y.put((byte) 76);
        }
        // There are half as many chroma bytes as pixels, written in pairs; for 64 x 48 that is
        // 1536 bytes, and the count must be even or the second put overflows.
        ByteBuffer chroma = ByteBuffer.allocate(width * height / 2);
        while (chroma.hasRemaining()) {
            chroma.put((byte) 85).put((byte) 255);
        }
        // Position 1 is set before both views: the duplicate is moved back to 0 so U reads the 85s
        // at even offsets, while slice starts at 1 so V reads the 255s, each with pixel stride 2.
        chroma.position(1);
        return new BufferImage(width, height, BufferImage.plane(y, width + 8, 1),
                BufferImage.plane(chroma.duplicate().position(0), width, 2), BufferImage.plane(chroma.slice(), width, 2));
    }

    /**
     * Every request carries a 64 x 48 size, rotation 90 and the metadata string meta, so outputs
     * can be checked against these fixed values.
     */
    private static ImageRequest request(Object frame, ExifReader exif, int format, Rect crop, Matrix matrix) {
        return new ImageRequest(new ProcessedImage(frame, exif, format, new Size(64, 48), crop, 90, matrix, "meta"), 90);
    }

    private static BufferImage jpegFrame(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Leaving the position at 2 lets the whole-array assertions show that the handler copies
        // from index 0, not from the buffer's position.
        buffer.position(2);
        return new BufferImage(64, 48, BufferImage.plane(buffer, 0, 1));
    }

    private static ExifReader exif() throws Exception {
        return new ExifReader(new StreamReader(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9})));
    }

    @Test
    public void yuvFrameIsEncodedToJpegWithExifOrientation() throws Exception {
        BufferImage frame = yuvFrame(64, 48);
        Matrix matrix = new Matrix();
        matrix.setScale(2, 2);
        ProcessedImage out = (ProcessedImage) new MultiHandler(12).processImage(
                request(frame, null, ImageFormat.YUV_420_888, new Rect(8, 4, 40, 36), matrix));
        byte[] jpeg = (byte[]) out.image;
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(16, 16);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        assertEquals(ImageFormat.JPEG, out.format);
        assertEquals(new Size(32, 32), out.size);
        assertEquals(new Rect(0, 0, 32, 32), out.cropRect);
        assertEquals(90, out.rotation);
        // Rotation 90 is written as EXIF orientation 6, the standard value for a 90 degree
        // clockwise turn.
        assertEquals(6, out.exif.orientation);
        Matrix expected = new Matrix(matrix);
        // The output matrix is the input followed by a translate of minus the crop origin (8,4),
        // because output pixels now start at the crop corner.
        expected.postTranslate(-8, -4);
        assertEquals(expected, out.matrix);
        assertEquals("meta", out.metadata);
        assertTrue(frame.closed);

        BufferImage outside = yuvFrame(64, 48);
        CameraXError error = assertThrows(CameraXError.class, () -> new MultiHandler(12).processImage(
                request(outside, null, ImageFormat.YUV_420_888, new Rect(40, 4, 72, 36), matrix)));
        assertEquals(1, error.code);
        assertTrue(outside.closed);
    }

    @Test
    public void exifReaderRejectsWhatIsNotAJpeg() {
        // Two bytes that do not open with FF D8 fail; the second array opens correctly, but its
        // APP0 segment claims length 10 with only one byte after it.
        assertThrows(java.io.IOException.class, () -> new ExifReader(new StreamReader(new ByteArrayInputStream(new byte[] {0, 1}))));
        assertThrows(java.io.IOException.class, () -> new ExifReader(new StreamReader(new ByteArrayInputStream(
                new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 10, 1}))));
    }

    @Test
    public void jpegFramesAreCopiedAndTrimmedWhenTheQuirkApplies() throws Exception {
        // broken has a second start marker at index 4, after two stray bytes; intact has no second
        // start marker.
        byte[] broken = {(byte) 0xFF, (byte) 0xD8, 0, 0, (byte) 0xFF, (byte) 0xD8, 5, 6, 7, 8};
        byte[] intact = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 4, 0, 0, (byte) 0xFF, (byte) 0xDA, 1, 2};
        BufferImage plain = jpegFrame(broken);
        ProcessedImage out = (ProcessedImage) new MultiHandler(12).processImage(request(plain, exif(), ImageFormat.JPEG, new Rect(0, 0, 64, 48), new Matrix()));
        assertArrayEquals(broken, (byte[]) out.image);
        assertTrue(plain.closed);

        MultiHandler quirked = new MultiHandler(0, new ActionHandler(0, new IncorrectJpegMetadataQuirk()));
        out = (ProcessedImage) quirked.processImage(request(jpegFrame(broken), exif(), ImageFormat.JPEG_R, new Rect(0, 0, 64, 48), new Matrix()));
        // With IncorrectJpegMetadataQuirk the output starts at the later FF D8 (index 4), and the
        // requested JPEG_R format is kept.
        assertArrayEquals(Arrays.copyOfRange(broken, 4, broken.length), (byte[]) out.image);
        assertEquals(ImageFormat.JPEG_R, out.format);
        out = (ProcessedImage) quirked.processImage(request(jpegFrame(intact), exif(), ImageFormat.JPEG, new Rect(0, 0, 64, 48), new Matrix()));
        assertArrayEquals(intact, (byte[]) out.image);
        byte[] endsInMarkerByte = {(byte) 0xFF, (byte) 0xD8, 0, 0, 5, (byte) 0xFF};
        out = (ProcessedImage) quirked.processImage(request(jpegFrame(endsInMarkerByte), exif(), ImageFormat.JPEG, new Rect(0, 0, 64, 48), new Matrix()));
        // A final FF with no byte after it starts nothing, so the array is kept whole.
        assertArrayEquals(endsInMarkerByte, (byte[]) out.image);

        BufferImage noExif = jpegFrame(intact);
        // A JPEG request without an ExifReader ends in NullPointerException, and an NV21 format
        // ends in IllegalArgumentException; both still close the frame.
        assertThrows(NullPointerException.class, () -> new MultiHandler(12).processImage(request(noExif, null, ImageFormat.JPEG, null, null)));
        assertTrue(noExif.closed);
        BufferImage other = jpegFrame(intact);
        assertThrows(IllegalArgumentException.class, () -> new MultiHandler(12).processImage(request(other, exif(), ImageFormat.NV21, null, null)));
        assertTrue(other.closed);
    }

    @Test
    public void largeJpegEndsAtItsEndMarkerOnQuirkDevices() {
        // The end marker FF D9 sits at indices 6 and 7 and three zero bytes follow, so the end
        // search gives either 8 or the full length 11.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDA, 0, 2, (byte) 0xFF, (byte) 0xD9, 0, 0, 0};
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("sm-a520");
        // The brand and model are set in lower case while the list holds upper case, so a match
        // shows that the model is compared in upper case.
        LargeJpegImageQuirk.a.add("SM-A520");
        try {
            assertEquals(8, new MultiHandler(0).findJpegEnd(image));
            // Passing null as the second argument gives the full length, even on a listed device.
            assertEquals(image.length, new MultiHandler(0, (Object) null).findJpegEnd(image));
        } finally {
            // The list is static, so it is emptied here to keep it from leaking into other tests.
            LargeJpegImageQuirk.a.clear();
        }
        ShadowBuild.setBrand("google");
        assertEquals(image.length, new MultiHandler(0).findJpegEnd(image));
    }

    @Test
    public void decodeBitmapGivesTheJpegSize() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Bitmap bitmap = new MultiHandler(0).decodeBitmap(ByteBuffer.wrap(jpeg.toByteArray()), new DecodeOptions());
        assertEquals(10, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
    }
}

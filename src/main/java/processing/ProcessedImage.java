/*
 * Immutable bundle describing a processed image: the image object, its ExifReader, format code,
 * size, crop rectangle, rotation, transform matrix and metadata. Every field is set once in the
 * constructor and is not checked for null.
 */
package processing;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import imaging.ExifReader;

public class ProcessedImage {
    public final Object image;
    public final ExifReader exif;
    public final int format;
    public final Size size;
    public final Rect cropRect;
    public final int rotation;
    public final Matrix matrix;
    public final Object metadata;

    public ProcessedImage(Object image, ExifReader exif, int format, Size size, Rect cropRect, int rotation, Matrix matrix, Object metadata) {
        this.image = image;
        this.exif = exif;
        this.format = format;
        this.size = size;
        this.cropRect = cropRect;
        this.rotation = rotation;
        this.matrix = matrix;
        this.metadata = metadata;
    }
}

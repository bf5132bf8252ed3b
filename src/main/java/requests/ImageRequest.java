/*
 * Pairs a ProcessedImage with an integer quality.
 */
package requests;

import processing.ProcessedImage;

public class ImageRequest {
    public final ProcessedImage processed;
    public final int quality;

    public ImageRequest(ProcessedImage processed, int quality) {
        this.processed = processed;
        this.quality = quality;
    }
}

/*
 * ImageDecoder header callback that forces the software allocator, so decoded images live in
 * ordinary memory rather than in hardware buffers; the handler argument is not kept.
 */
package decoding;

import android.graphics.ImageDecoder;

import app.image.MultiHandler;

public class HeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    public HeaderListener(MultiHandler handler) {
    }

    @Override
    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}

/*
 * Walks a JPEG stream's marker segments to find the Exif orientation. It defaults to 1 when no
 * entry is found and leaves the reader just past the marker where the walk stopped.
 */
package imaging;

import streams.StreamReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExifReader {
    public final int orientation;

    /** Reads the JPEG marker segments up to start-of-scan and takes IFD0's Orientation tag. */
    public ExifReader(StreamReader reader) throws IOException {
        int found = 1;
        // The stream is rejected unless its first two bytes are the start-of-image marker.
        if (reader.readUnsignedShort() != 0xFFD8) {
            throw new IOException("Not a JPEG: no start-of-image marker.");
        }
        while (true) {
            if (reader.readUnsignedByte() != 0xFF) {
                throw new IOException("Invalid JPEG marker.");
            }
            int marker = reader.readUnsignedByte();
            // Stops at either of these two markers before reading a length, because they carry no
            // length field for this loop to skip.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            // The stored length counts its own two bytes, so a stored length of 16 gives a 14-byte
            // body.
            byte[] segment = new byte[reader.readUnsignedShort() - 2];
            reader.readFully(segment);
            if (marker == 0xE1 && segment.length >= 14 && new String(segment, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                // TIFF offsets count from just past the six-byte Exif prefix, so the slice starts
                // there and index 0 is the byte-order mark.
                ByteBuffer tiff = ByteBuffer.wrap(segment, 6, segment.length - 6).slice();
                // The first header byte 'I' selects little-endian; anything else is read as
                // big-endian.
                tiff.order(tiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                int ifd = tiff.getInt(4);
                for (int i = 0; i < tiff.getShort(ifd); i++) {
                    // Entries are 12 bytes each after the IFD's 2-byte count, and the short value
                    // sits at entry offset 8.
                    int entry = ifd + 2 + i * 12;
                    if (tiff.getShort(entry) == 0x0112) {
                        // A later matching entry, or a later APP1 segment, overwrites an earlier
                        // one.
                        found = tiff.getShort(entry + 8);
                    }
                }
            }
        }
        orientation = found;
    }
}

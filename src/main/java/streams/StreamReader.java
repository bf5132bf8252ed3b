/*
 * DataInputStream subtype that ExifReader uses for big-endian reads of JPEG headers.
 */
package streams;

import java.io.DataInputStream;
import java.io.InputStream;

public class StreamReader extends DataInputStream {
    public StreamReader(InputStream in) {
        super(in);
    }
}

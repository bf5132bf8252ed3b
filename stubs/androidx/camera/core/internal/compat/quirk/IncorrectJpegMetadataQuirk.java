// Stand-in for the camera library's quirk class of the same name: an empty marker, written for
// this project because that library is not on the classpath.
package androidx.camera.core.internal.compat.quirk;

public class IncorrectJpegMetadataQuirk {
}

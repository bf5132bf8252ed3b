// Stand-in for the camera library's quirk class of the same name, written for this project: the
// device lists start empty and are filled by whoever configures the quirk.
package androidx.camera.core.internal.compat.quirk;

import android.os.Build;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LargeJpegImageQuirk {
    /** Upper-case model names of Samsung devices that need the quirk. */
    public static final Set<String> a = new HashSet<>();
    /** Upper-case model names of other brands' devices that need the quirk. */
    public static final Set<String> b = new HashSet<>();

    public static boolean e() {
        return b.contains(Build.MODEL.toUpperCase(Locale.US));
    }
}

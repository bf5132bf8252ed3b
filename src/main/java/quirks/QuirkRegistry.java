package quirks;

import androidx.camera.core.internal.compat.quirk.LargeJpegImageQuirk;

import java.util.List;

public class QuirkRegistry {
    /**
     * The shared registry holds only a LargeJpegImageQuirk, so get returns null for any other
     * quirk type.
     */
    public static final QuirkRegistry instance = new QuirkRegistry(List.of(new LargeJpegImageQuirk()));
    private final List<Object> quirks;

    public QuirkRegistry(List<Object> quirks) {
        this.quirks = quirks;
    }

    /** Returns the first quirk of the given type, or null when there is none. */
    public <T> T get(Class<T> type) {
        for (Object quirk : quirks) {
            if (type.isInstance(quirk)) {
                return type.cast(quirk);
            }
        }
        return null;
    }
}

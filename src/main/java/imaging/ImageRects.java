package imaging;

import android.graphics.RectF;

public class ImageRects {
    public static final RectF baseRect = new RectF(0, 0, 1, 1);
}

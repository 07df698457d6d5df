package jp.gartador.mikonomori.common.method;

import android.graphics.Bitmap;

public class BitmapUtil {
    /**
     * Returns a copy of bitmap scaled to width x height, each cut down to whole pixels.
     */
    public static Bitmap resize(Bitmap bitmap, float width, float height) {
        // The casts truncate, so a width of 320.9 becomes 320. filter=true smooths the scaled
        // pixels.
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }
}

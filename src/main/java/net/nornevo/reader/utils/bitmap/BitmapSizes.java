package net.nornevo.reader.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

/**
 * Memory sizes of bitmaps.
 */
public class BitmapSizes {
    private BitmapSizes() {
    }

    /** Bytes of memory held by the drawable's bitmap. */
    public static int getSize(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}

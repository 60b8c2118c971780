/*
 * Sets a decoded bitmap as the image of a Fresco view's hierarchy.
 */
package net.nornevo.reader.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;

/**
 * Puts a decoded bitmap into a Fresco view.
 */
public class ImageUtils {
    private ImageUtils() {
    }

    public static void showBitmap(ComicSimpleDraweeView view, Bitmap bitmap) {
        // Full progress (1f) and immediate display (true), so the image is shown at once without a
        // fade.
        view.getHierarchy().setImage(new BitmapDrawable(view.getResources(), bitmap), 1f, true);
    }
}

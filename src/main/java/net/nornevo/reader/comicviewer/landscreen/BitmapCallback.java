/*
 * Receives a decoded page bitmap together with the index of the page it belongs to.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.graphics.Bitmap;

public interface BitmapCallback {
    public void onBitmapReady(int position, Bitmap bitmap);
}

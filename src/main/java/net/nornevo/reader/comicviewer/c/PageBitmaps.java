/*
 * Holds one page's image at full, half and thumbnail size, together with a flag telling whether
 * loading has finished.
 */
package net.nornevo.reader.comicviewer.c;

import android.graphics.Bitmap;

public class PageBitmaps {
    public Bitmap fullImage;
    public Bitmap halfImage;
    public Bitmap thumbImage;

    /**
     * 是否已经加载完毕
     */
    public boolean loaded;

    /**
     * 释放图片内存
     */
    public void recycle() {
        // Each size is recycled on its own when present and not yet recycled. Afterwards all three
        // are null and loaded is false, so the object can be reused.
        if (fullImage != null && !fullImage.isRecycled()) {
            fullImage.recycle();
        }
        if (halfImage != null && !halfImage.isRecycled()) {
            halfImage.recycle();
        }
        if (thumbImage != null && !thumbImage.isRecycled()) {
            thumbImage.recycle();
        }
        fullImage = halfImage = thumbImage = null;
        loaded = false;
    }
}

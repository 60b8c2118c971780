/*
 * Gathers every bitmap a reader page may hold so that recycleAll can free them in one pass. Those
 * holders are image views, the current PageBitmaps, a ShaderImageView and three bitmap lists.
 * Callers fill the public fields directly. After recycleAll, imageViews and bitmaps are empty but
 * still usable, while prefetchedBitmaps and spareBitmaps are null.
 */
package net.nornevo.reader.comicviewer.c;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.comicviewer.landscreen.ShaderImageView;

public class BitmapRecycler {
    public PageBitmaps currentPage;
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public List<Bitmap> prefetchedBitmaps;
    public List<Bitmap> spareBitmaps;
    public List<ImageView> imageViews = new ArrayList<ImageView>();
    public ShaderImageView shaderView;


    /**
     * 释放所有Bitmap的内存
     */
    public void recycleAll() {
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView imageView = imageViews.get(i);
            if (imageView == null) {
                continue;
            }
            // The cast assumes each view holds a BitmapDrawable; any other drawable type throws
            // ClassCastException.
            BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();

            // The isRecycled check skips a bitmap that has already been freed through another
            // holder.
            if (d != null && d.getBitmap() != null && !d.getBitmap().isRecycled()) {
                d.getBitmap().recycle();
            }
            
            if (d != null) {
                d.setCallback(null); // 解除与View的绑定
            }
            imageViews.set(i, null);
        }
        imageViews.clear();
        // PageBitmaps.recycle also resets its loaded flag, so the same page object can be filled
        // again.
        if (currentPage != null) {
            this.currentPage.recycle();
        }

        if (shaderView != null) {
            BitmapDrawable d = (BitmapDrawable) shaderView.getDrawable();
            if (d != null) {
                if (d.getBitmap() != null && !d.getBitmap().isRecycled()) {
                    d.getBitmap().recycle();
                }
                d.setCallback(null);
            }
            // Clearing the image leaves the view no longer pointing at the bitmap just recycled.
            shaderView.setImageBitmap(null);
        }

        // Entries that are already recycled are skipped without being nulled; the clear() that
        // follows removes them anyway.
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            bitmap.recycle();
            bitmaps.set(i, null);
        }
        bitmaps.clear();
        // This list and spareBitmaps are nullable and are set to null after freeing, so a second
        // recycleAll call skips them.
        if (prefetchedBitmaps != null) {
            for (int i = 0; i < prefetchedBitmaps.size(); i++) {
                Bitmap bitmap = prefetchedBitmaps.get(i);
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                bitmap.recycle();
                prefetchedBitmaps.set(i, null);
            }
            prefetchedBitmaps.clear();
            prefetchedBitmaps = null;
        }
        
        if (this.spareBitmaps != null) {
            for (int i = 0; i < spareBitmaps.size(); i++) {
                Bitmap bitmap = spareBitmaps.get(i);
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                bitmap.recycle();
                spareBitmaps.set(i, null);
            }
            spareBitmaps.clear();
            spareBitmaps = null;
        }
    }

}

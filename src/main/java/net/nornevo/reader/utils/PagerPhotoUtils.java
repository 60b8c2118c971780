/*
 * Pushes the reader's current zoom scale or filter colour into the PhotoViews of pages next to a
 * given pager position. applyToPages looks up the neighbouring pages by tag. applyToView either
 * handles a single PhotoView or walks every child of a nested ComicPageViewPager. applyToPhoto
 * reads the value from the Reader activity and applies it.
 */
package net.nornevo.reader.utils;

import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.view.ComicPageViewPager;
import net.nornevo.reader.comicviewer.view.ComicPageViewPager.PageAdapter;
import android.support.v4.view.ViewPager;

import uk.co.senab.photoview.PhotoView;

/**
 * Applies the reader's zoom or filter to pages found by the tag tagPre + index, using 0-based page
 * indexes (the pager positions the tags are made from).
 */
public class PagerPhotoUtils {

    /**
     * Does nothing for a null pager, a null adapter or fewer than two pages. In Scale mode the
     * centre page itself is left as it is; only its neighbours are updated.
     */
    public static void applyToPages(ViewPager pager, String tagPre, int centerIndex, ApplyMode applyMode, Reader activity) {
        if (pager == null)
            return;
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null)
            return;
        int count = adapter.getCount();
        if (count < 2)
            return;
        // The last page updates only its previous page, and page 0 updates only page 1. Any other
        // index updates both neighbours.
        if (centerIndex == count - 1) {
            applyToView(applyMode, (View) pager.findViewWithTag(tagPre + (centerIndex - 1)), activity);
        } else if (centerIndex == 0) {
            applyToView(applyMode, (View) pager.findViewWithTag(tagPre + 1), activity);
        } else {
            applyToView(applyMode, (View) pager.findViewWithTag(tagPre + (centerIndex - 1)), activity);
            applyToView(applyMode, (View) pager.findViewWithTag(tagPre + (centerIndex + 1)), activity);
        }
        // Only the colour filter is also applied to the centre page.
        if (applyMode == ApplyMode.ShadeColor) {
            applyToView(applyMode, (View) pager.findViewWithTag(tagPre + centerIndex), activity);
        }
    }

    /**
     * Any view found by tag that is not a PhotoView is assumed to be a ComicPageViewPager. Its
     * children are looked up as "currentviewchild" plus each index from 0 to the adapter count
     * minus 1.
     */
    private static void applyToView(ApplyMode applyMode, View view, Reader activity) {
        if (view == null)
            return;
        if (view instanceof PhotoView) {
            applyToPhoto(applyMode, (PhotoView) view, activity);
        } else {
            ComicPageViewPager current = (ComicPageViewPager) view;
            PageAdapter currentAdapter = (PageAdapter) current.getAdapter();
            if (currentAdapter != null) {
                int currentListCount = currentAdapter.getCount();
                for (int j = 0; j < currentListCount; j++) {
                    applyToPhoto(applyMode, (PhotoView) current.findViewWithTag("currentviewchild" + j), activity);
                }
            }
        }
    }

    /**
     * Missing children and a null mode are ignored. The filter uses SRC_ATOP, so the colour tints
     * the image's own pixels.
     */
    private static void applyToPhoto(ApplyMode applyMode, PhotoView photoView, Reader activity) {
        if (applyMode == null || photoView == null)
            return;
        switch (applyMode) {
            case Scale:
                photoView.setScale(activity.getZoomScale());
                break;
            case ShadeColor:
                photoView.setColorFilter(activity.getFilterColor(), PorterDuff.Mode.SRC_ATOP);
                break;
        }
    }

    public enum ApplyMode {
        Scale, ShadeColor
    }
}

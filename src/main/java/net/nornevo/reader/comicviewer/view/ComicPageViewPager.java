/*
 * Shows the bitmaps of one page of the parent ComicViewerViewPager as horizontally swiped
 * children, each a zoomable PhotoView with a ThumbImageView overlay. showBitmaps installs a fresh
 * PageAdapter and picks the starting child from the sliding mode and from where this page sits
 * relative to the reader's current page. When a child is selected or its bitmap arrives,
 * bringToTop moves it to its start or end through the parent's static helpers. Zoom changes go
 * through the Reader so that pages share one zoom scale. Children are found again by the tag
 * prefix plus child index, so the tag set in createPageView and the lookup in onPageSelected must
 * stay in step.
 */
package net.nornevo.reader.comicviewer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.ui.FixedViewPager;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.PagerPhotoUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ComicPageViewPager extends FixedViewPager {

    private static final String TAG = ComicPageViewPager.class.getName();

    /**
     * Replaced on every showBitmaps call; bringToTop reads its count, so showBitmaps has to run
     * before any child is selected.
     */
    public PageAdapter adapter;
    public Reader reader;
    /**
     * Each PhotoView is tagged with this prefix followed by its child index, for example
     * "currentviewchild2" for the third bitmap.
     */
    public final String tagPrefix = "currentviewchild";
    /**
     * 当前ViewPager的parent所属的position
     */
    private int parentPosition;

    private ComicViewerViewPager pager;
    private Context context;
    /**
     * Index of this pager inside the parent pager, passed to PagerPhotoUtils when a zoom change is
     * spread to the other pages.
     */
    private int position;
    /**
     * 上次浏览的界面位置
     */
    private int lastPosition;


    /**
     * Set from the mode given to showBitmaps; 1 and any other value choose mirrored rules for
     * whether a page before or after the current one opens at its last child.
     */
    private int slidingDirection = 1;

    public ComicPageViewPager(Reader context, int position, ComicViewerViewPager pager) {
        super(context);
        this.context = context;
        this.pager = pager;
        this.position = position;
        initPager(context);
    }

    private void initPager(Reader context) {
        this.reader = context;
        // Leaves a 10 dp gap between neighbouring children while swiping.
        setPageMargin(AppUtils.dpToPx(this.context, 10.0F));
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger2.debug(TAG, "onPageSelected position=" + position);
                // findViewWithTag searches descendants, so it reaches the PhotoView nested inside
                // the page's FrameLayout.
                View view = (ComicPageViewPager.this).findViewWithTag(tagPrefix + position);
                if (view != null) {
                    if (view instanceof PhotoView) {
                        PhotoView pv = (PhotoView) view;
                        // A newly selected child may still hold an older zoom; it takes the
                        // reader's shared scale, and the same scale is pushed to the other pages
                        // of the parent pager.
                        if (pv.getScale() != reader.getZoomScale()) {
                            pv.setScale(reader.getZoomScale());
                            PagerPhotoUtils.applyToPages(pager,
                                    "currentview",
                                    ComicPageViewPager.this.position,
                                    PagerPhotoUtils.ApplyMode.Scale,
                                    reader);
                        }

                        Logger2.e(TAG, "onPageSelected position=" + position);
                        bringToTop(pv, position);
                    }
                }
                // Updated only after bringToTop has run, so bringToTop compares the previous child
                // with the new one to tell which way the swipe went.
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * With more than one bitmap, picks the first or last child. Under mode 1, a page at
     * parentPosition 3 while the reader is on page 4 lies before the current page and opens at its
     * last child; under any other mode the comparison is reversed. A single bitmap needs no
     * choice.
     */
    public void showBitmaps(List<Bitmap> bitmaps, int mode, int parentPosition) {
        this.parentPosition = parentPosition;
        adapter = new PageAdapter();
        adapter.replaceBitmaps(bitmaps);
        setAdapter(adapter);
        this.slidingDirection = mode;
        Logger2.debug(TAG, "currentindex = " + reader.getCurrentPage() + ", parentCorrectPosition = " + parentPosition + ", slidingDirectionMode = " + slidingDirection);
        if (getAdapter().getCount() > 1) {
            boolean moveToTheLast;
            if (1 == slidingDirection) {
                moveToTheLast = parentPosition < reader.getCurrentPage();
            } else {
                moveToTheLast = parentPosition > reader.getCurrentPage();
            }
            setCurrentItem(moveToTheLast ? getAdapter().getCount() - 1 : 0);
        }
    }

    /**
     * For the current page with several children, moving to a higher index shows the child from
     * its start and moving back shows its end; a single child is left as it is. For other pages
     * the rule from showBitmaps applies: under mode 1 a page before the current one shows its end
     * and any later page its start, mirrored for other modes.
     */
    public synchronized void bringToTop(final PhotoView view, final int childPosition) {
        Logger2.e(TAG, "moveToTop lastposition = " + reader.getCurrentPage() + ", position = " + parentPosition + ", child position = " + childPosition + ", lastposition = " + lastPosition);
        if (parentPosition == reader.getCurrentPage()) {
            if (adapter.getCount() > 1) {
                if (lastPosition < childPosition) {
                    ComicViewerViewPager.showStart(view);
                } else {
                    ComicViewerViewPager.showEnd(view);
                }
            }
        } else {
            if (1 == slidingDirection) {
                if (parentPosition < reader.getCurrentPage()) {
                    ComicViewerViewPager.showEnd(view);
                } else {
                    ComicViewerViewPager.showStart(view);
                }
            } else {
                if (parentPosition > reader.getCurrentPage()) {
                    ComicViewerViewPager.showEnd(view);
                } else {
                    ComicViewerViewPager.showStart(view);
                }
            }
        }
    }

    public class PageAdapter extends PagerAdapter {
        private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        /**
         * Copies the entries into the adapter's own list, so later changes to the caller's list do
         * not reach the adapter; null leaves the current bitmaps in place.
         */
        private void replaceBitmaps(List<Bitmap> bitmaps) {
            if (bitmaps != null) {
                this.bitmaps.clear();
                this.bitmaps.addAll(bitmaps);
            }
        }

        @Override
        public int getCount() {
            return bitmaps == null ? 0 : bitmaps.size();
        }

        /**
         * Recycles every bitmap not already recycled and empties the list, after which getCount
         * returns 0. The thumbnails made by scaleBitmap are separate bitmaps and are not touched
         * here.
         */
        public void recycleBitmaps() {
            if (!bitmaps.isEmpty()) {
                int i = 0;
                for (; i < bitmaps.size(); i++) {
                    Bitmap bitmap = bitmaps.get(i);
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
            bitmaps.clear();
        }

        /**
         * Builds one page: a FrameLayout holding a full-size PhotoView and a ThumbImageView pinned
         * to the top right. The PhotoView shows a transparent drawable until a posted task loads
         * its bitmap.
         */
        public View createPageView(ViewGroup container, final int position) {
            FrameLayout layout = new FrameLayout(container.getContext());
            final ThumbImageView thumbView = new ThumbImageView(layout.getContext());
            thumbView.setReader(reader);

            final View finalLayout = container;

            PhotoView view = new PhotoView(container.getContext());

            final PhotoView finalView = view;

            layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            view.setImageResource(R.drawable.reader_transparent);
            view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    reader.onTap(new PointF(x, y));
                }
            });

            view.setColorFilter(reader.getFilterColor());
            // Each matrix change moves the thumbnail's viewport box. If the view has fallen back
            // to scale 1 while the reader holds another zoom, the reader's zoom is put back, so
            // the shared zoom survives such resets.
            view.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    thumbView.updateViewport(rect);
                    if (1.f == finalView.getScale()) {
                        if (1.f != reader.getZoomScale()) {
                            finalView.setScale(reader.getZoomScale());
                        }
                    }
                }
            });
            // Reports this view's scale to the reader so that other pages follow it; once the
            // scale is back at 1, the thumbnail is hidden one second later.
            view.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                    float scale = finalView.getScale();
                    if (scale == 1.f) {
                        finalLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                thumbView.setVisibility(View.INVISIBLE);
                            }
                        }, 1000);
                    }
                    if (scale != reader.getZoomScale()) {
                        reader.setZoomScale(scale);
                    }
                }
            });

            view.setTag(tagPrefix + position);

            final PhotoView finalView1 = view;

            // Loading the bitmap is posted to the container's message queue, so it runs after this
            // page has been added. A failure, such as an index past a list already emptied by
            // recycleBitmaps, is only printed.
            container.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalView1.setImageBitmap(bitmaps.get(position));
                        // Keeps the full bitmap on the view under a separate tag key, apart from
                        // the string tag used for lookup.
                        finalView1.setTag(R.id.photoview_bitmap, bitmaps.get(position));
                        reader.pageAdapter.applyDefaultScale(finalView1);
                        Bitmap bitmap = scaleBitmap(bitmaps.get(position));
                        // When no thumbnail could be made because the source is null or recycled,
                        // the zoom and scroll steps are skipped as well.
                        if (bitmap != null) {
                            thumbView.setImageBitmap(bitmap);
                            float scale = reader.getZoomScale();
                            finalView1.setScale(reader.getZoomScale());
                            bringToTop(finalView1, position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            Resources resources = ComicKongApp.getInstance().getResources();
            layoutParams.setMargins(0, (int) resources.getDimension(R.dimen.thumbnail_image_top_margin), (int)resources.getDimension(R.dimen.thumbnail_image_right_margin), 0);
            layout.addView(thumbView, layoutParams);
            // Both -1 values are MATCH_PARENT, so the page fills the pager.
            container.addView(layout, -1, -1);
            return layout;
        }

        /**
         * Scales the page to the thumbnail width while keeping its aspect ratio: with a 120 px
         * thumbnail width, a 1200×1800 bitmap gives scale 0.1 and a 120×180 result. Returns null
         * for a null or recycled source.
         */
        private Bitmap scaleBitmap(Bitmap src) {
            Bitmap result = null;

            if (null != src && !src.isRecycled()) {
                Resources resources = ComicKongApp.getInstance().getResources();
                float scale = resources.getDimension(R.dimen.thumbnail_image_width) / src.getWidth();
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            }

            return result;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, which is the object instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed; the full bitmaps stay in the list, while the thumbnail's
            // bitmap is recycled when the ThumbImageView is detached.
            View view = (View) object;
            if (view != null) {
                container.removeView(view);
            }
        }
    }
}

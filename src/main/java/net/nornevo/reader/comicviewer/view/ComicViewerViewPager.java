/*
 * Shows an episode as a horizontal pager with one item per page, built by the inner
 * ComicPagerAdapter and loaded through the hosting Reader's pageAdapter. setup resets
 * reader.loadedPages, stores mode, half order and direction, then installs the adapter. Display
 * mode 0 shows each page in a zoomable PhotoView with a thumbnail overlay, its zoom shared across
 * pages through the reader; other modes use a ComicPageViewPager that may hold the page split into
 * two halves. Content views are tagged tagPrefix plus position so that nextPage, previousPage and
 * canScroll can find them and step or drag through halves before changing page.
 */
package net.nornevo.reader.comicviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.b.PageLoadListener;
import net.nornevo.reader.comicviewer.b.PageProgressListener;
import net.nornevo.reader.comicviewer.c.PageBitmaps;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.CircleProgressBar;
import net.nornevo.reader.ui.FixedViewPager;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.PagerPhotoUtils;
import net.nornevo.reader.utils.Logger2;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ComicViewerViewPager extends FixedViewPager {

    private static final String TAG = ComicViewerViewPager.class.getName();

    private Reader reader;

    private ComicPagerAdapter adapter;

    private Context context;

    /**
     * Prefix of the tag set on each page's content view; findViewWithTag with tagPrefix plus the
     * index retrieves it, and PagerPhotoUtils receives the same prefix.
     */
    public final String tagPrefix = "currentview";

    /**
     * When true, a split page lists its right half before its left half.
     */
    private boolean reverseOrder = false;

    /**
     * Reading direction: 1 numbers pages from the start and 0 from the end; moveToTop also reads
     * it to decide which end of a page to show.
     */
    private int direction = 1;

    /**
     * 0 selects the PhotoView page; any other value uses an inner pager, where mode 2 splits each
     * page at least 2 pixels wide and mode 1 only pages marked loaded.
     */
    private int displayMode;

    public ComicViewerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initReader(context);
    }

    /**
     * The context must be the Reader activity itself, as it is cast here; any other context throws
     * ClassCastException. Pages are separated by a 10 dp margin.
     */
    private void initReader(Context context) {
        reader = (Reader) context;
        setPageMargin(AppUtils.dpToPx(this.context, 10.0F));
    }

    public void setup(int pageCount, int displayPage, int mode, boolean reverseOrder, int direction) {
        // Every page starts marked as loaded; an online page whose load fails has its entry set to
        // false later by createPage's callback.
        reader.loadedPages.clear();
        for (int index = 0; index < pageCount; index++) {
            reader.loadedPages.put(index, true);
        }
        // Mode, order and direction are stored before the adapter is set because createPage reads
        // them when the pager builds its first items; the text colour and progress style must
        // likewise be set before this call to reach those pages.
        displayMode = mode;
        this.reverseOrder = reverseOrder;
        this.direction = direction;
        adapter = new ComicPagerAdapter(pageCount);
        setAdapter(adapter);
        setCurrentItem(displayPage, false);
        reader.updateProgressBars(pageCount, displayPage);
        reader.updatePageIndicator();
    }

    /**
     * @return true if next page is available
     */
    public boolean nextPage() {
        // Steps inside the current page's inner pager first: with two halves shown at half 0, one
        // call moves to half 1 and the next moves the outer pager to the following page. If the
        // tagged view is a PhotoView or none is found, only the outer pager moves. Returns false
        // without moving only at the last item of both.
        View viewPagerView = findViewWithTag(tagPrefix + getCurrentItem());
        if (viewPagerView != null && viewPagerView instanceof ComicPageViewPager) {
            PagerAdapter pagerAdapter = ((ComicPageViewPager)viewPagerView).getAdapter();
            if (pagerAdapter != null) {
                if (((ComicPageViewPager)viewPagerView).getCurrentItem() == pagerAdapter.getCount() - 1) {
                    if (getCurrentItem() == getAdapter().getCount() - 1) {
                        return false;
                    } else {
                        setCurrentItem(getCurrentItem() + 1, false);
                    }
                } else {
                    ((ComicPageViewPager)viewPagerView).setCurrentItem(((ComicPageViewPager)viewPagerView).getCurrentItem() + 1, false);
                }
            } else {
                // An inner pager with no adapter yet is treated like a plain page.
                if (getCurrentItem() != getAdapter().getCount() - 1) {
                    setCurrentItem(getCurrentItem() + 1, false);
                } else {
                    return false;
                }
            }
        } else {
            if (getCurrentItem() == getAdapter().getCount() - 1) {
                return false;
            } else {
                setCurrentItem(getCurrentItem() + 1, false);
            }
        }

        return true;
    }

    /**
     * @return true if previous page is available
     */
    public boolean previousPage() {
        // Mirrors nextPage from the start: the inner pager goes back towards half 0 before the
        // outer pager moves back, and false means the first item of the first page is already
        // shown.
        View viewPagerView = findViewWithTag(tagPrefix + getCurrentItem());
        if (viewPagerView != null && viewPagerView instanceof ComicPageViewPager) {
            if (((ComicPageViewPager)viewPagerView).getCurrentItem() == 0) {
                if (getCurrentItem() == 0) {
                    return false;
                } else {
                    setCurrentItem(getCurrentItem() - 1, false);
                }
            } else {
                ((ComicPageViewPager)viewPagerView).setCurrentItem(((ComicPageViewPager)viewPagerView).getCurrentItem() - 1, false);
            }
        } else {
            if (getCurrentItem() == 0) {
                return false;
            } else {
                setCurrentItem(getCurrentItem() - 1, false);
            }
        }

        return true;
    }

    /**
     * Replaces ViewPager's child scroll test without calling super, so only an inner pager of
     * exactly two halves can keep a drag from turning the outer page. In ViewPager's sign, dx
     * below 0 is a drag towards later content: at half 0 such drags, and at half 1 drags with dx
     * above 0, stay with the inner pager; every other case returns false and the outer pager takes
     * the drag.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        boolean result = false;
        View viewPagerView = findViewWithTag(tagPrefix + getCurrentItem());
        if (viewPagerView != null && viewPagerView instanceof ComicPageViewPager) {
            if (((ComicPageViewPager)viewPagerView).getAdapter() != null
                    && (((ComicPageViewPager)viewPagerView).getAdapter().getCount() == 2)) {
                int index = ((ComicPageViewPager)viewPagerView).getCurrentItem();
                if (index == 0 && dx <= 0) {
                    result = true;
                } else if (index == 1 && dx >= 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds one item per page; count is fixed when the adapter is made, so a new page count needs
     * setup to create a new adapter.
     */
    public class ComicPagerAdapter extends PagerAdapter {

        private int count = 0;

        private FrameLayout.LayoutParams progressParams = null;

        private FrameLayout.LayoutParams fillParams = null;

        private FrameLayout.LayoutParams thumbParams = null;

        private FrameLayout.LayoutParams waitParams = null;

        /**
         * Each params object is created once and passed to addView for the matching view of every
         * page, so all those views share it and a change to one object reaches all of them.
         */
        public ComicPagerAdapter(int pageCount) {
            int width = AppUtils.dpToPx(getContext(), 40);
            int height = AppUtils.dpToPx(getContext(), 40);
            progressParams = new FrameLayout.LayoutParams(width, height);
            progressParams.gravity = Gravity.CENTER;

            fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            thumbParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);

            waitParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            count = pageCount;
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Returns the page's root view, which is also the key that isViewFromObject compares and
         * destroyItem removes.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        public View createPage(final ViewGroup container, int position) {
            final View resultView;
            // The position is mapped through reader.pageAdapter.toDataIndex before the test, so
            // the ad page is chosen by data index, and only while payloadKey is set.
            if (reader.pageAdapter.toDataIndex(position) == getCount() - 1 && reader.payloadKey != null) {
                CustomLinearLayout customLayout = new CustomLinearLayout(container.getContext());
                container.addView(customLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                resultView = customLayout;

                int w = reader.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                int h = reader.getWindow().getWindowManager().getDefaultDisplay().getHeight();

                // The ad is bound with the display's short side as width and long side as height
                // whichever way the device is held, so 1920 by 1080 and 1080 by 1920 both give
                // 1080 by 1920.
                int sw = w < h ? w : h;
                int sh = h > w ? h : w;

                AdView adView = new AdView(customLayout.getContext());
                adView.bind(reader.payloadBody, reader.payloadKey, reader.payloadUrl, sw, sh, false, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                customLayout.addView(adView, layoutParams);
                customLayout.setGravity(Gravity.CENTER);
            } else {
                final FrameLayout pageLayout = new FrameLayout(container.getContext());

                // The wait view holds the spinner, page number and site label; it stays over the
                // content until the load callback hides it.
                final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_wait, container, false);

                final ProgressBarItem progressBar =
                        (ProgressBarItem) view.findViewById(R.id.activity_reader_default_progressbar);
                final TextView lblCurrentPage =
                        (TextView) view.findViewById(R.id.viewpager_current_number);
                final TextView lblSiteInfo =
                        (TextView) view.findViewById(R.id.lbl_site_info);
                FrameLayout progressFrameLayout =
                        (FrameLayout) view.findViewById(R.id.viewpager_wait_progressbar_framelayout);
                // The circular bar stays hidden until the first progress report replaces the
                // spinner with it.
                final CircleProgressBar horizontalProgressBar =
                        new CircleProgressBar(reader, progressColor,
                                progressBackColor, progressWidth);
                horizontalProgressBar.setProgress(0);
                progressFrameLayout.addView(horizontalProgressBar, progressParams);
                horizontalProgressBar.setVisibility(View.GONE);

                // With 20 pages, position 0 reads 1 when direction is 1 and 20 when it is 0; any
                // other direction leaves the label as inflated.
                if (direction == 1) {
                    lblCurrentPage.setText(position + 1 + "");
                } else if (direction == 0) {
                    lblCurrentPage.setText(count - position + "");
                }
                // When the episode has no site name, the host of the Referer header is stored into
                // episode.siteName, so pages built later reuse it without parsing.
                if (TextUtils.isEmpty(reader.episode.siteName) && reader.slideInfo != null
                        && reader.slideInfo.getHeaders() != null
                        && reader.slideInfo.getHeaders().size() > 0) {
                    String reference = reader.slideInfo.getHeaders().get("Referer");
                    if (!TextUtils.isEmpty(reference)) {
                        reader.episode.siteName = Uri.parse(reference).getHost();
                    }
                }
                if (!TextUtils.isEmpty(reader.episode.siteName)) {
                    lblSiteInfo.setTextColor(textColor);
                    lblSiteInfo.setText(String.format(reader.getString(R.string.provided_by)
                            , reader.episode.siteName));
                }
                lblCurrentPage.setTextColor(textColor);

                view.setVisibility(View.VISIBLE);

                // Reports are posted to the container so the views change on its UI thread
                // whichever thread reports; any report, even 0, hides the spinner and shows the
                // circular bar at the given rate.
                PageProgressListener l2 = new PageProgressListener() {
                    @Override
                    public void onProgress(final int rate) {
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                horizontalProgressBar.setVisibility(View.VISIBLE);
                                horizontalProgressBar.setProgress(rate);
                            }
                        });
                    }
                };
                final int pos = position;
                if (displayMode == 0) {
                    final PhotoView photoView = new PhotoView(pageLayout.getContext());

                    pageLayout.addView(photoView, fillParams);

                    // A transparent placeholder is shown until the page bitmap arrives.
                    photoView.setImageResource(R.drawable.reader_transparent);
                    photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                        @Override
                        public void onViewTap(View view, float x, float y) {
                            // Taps on the image are forwarded to the reader with view coordinates.
                            reader.onTap(new PointF(x, y));
                        }
                    });

                    final ThumbImageView thumbImageView = new ThumbImageView(pageLayout.getContext());

                    thumbImageView.setReader(reader);

                    // The reader's colour filter is applied to each page as it is created.
                    photoView.setColorFilter(reader.getFilterColor());

                    photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {

                        @Override
                        public void onMatrixChanged(RectF rectF) {
                            thumbImageView.updateViewport(rectF);
                            // When this view sits at scale 1 while the shared zoom is not 1, the
                            // shared zoom is applied again so this page matches the others.
                            if (1.0 == photoView.getScale() && 1.0 != reader.getZoomScale()) {
                                photoView.setScale(reader.getZoomScale());
                            }
                        }});
                    photoView.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {

                        @Override
                        public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                            float scale = photoView.getScale();
                            // Back at scale 1, the thumbnail overlay is hidden after one second.
                            if (scale == 1f) {
                                container.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        thumbImageView.setVisibility(View.INVISIBLE);
                                    }
                                }, 1000);
                            }
                            // A zoom change on this page becomes the shared zoom and is pushed to
                            // the other tagged pages through tagPrefix and pos; a page already at
                            // the shared zoom pushes nothing.
                            if (scale != reader.getZoomScale()) {
                                reader.setZoomScale(scale);
                                PagerPhotoUtils.applyToPages(ComicViewerViewPager.this, tagPrefix, pos, PagerPhotoUtils.ApplyMode.Scale, reader);
                            }
                        }});

                    // Because this tag sits on a PhotoView and not an inner pager, nextPage and
                    // previousPage only move the outer pager for this page.
                    photoView.setTag(tagPrefix + pos);

                    reader.pageAdapter.loadPage(new PageLoadListener() {
                        @Override
                        public void onPageLoaded(final PageBitmaps pageBitmaps) {
                            // The result is handled on the container's UI thread, and the wait
                            // view is hidden whether the load worked or not.
                            container.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setVisibility(View.GONE);
                                        if (pageBitmaps != null
                                                && pageBitmaps.fullImage != null
                                                && !pageBitmaps.fullImage.isRecycled()) {
                                            photoView.setImageBitmap(pageBitmaps.fullImage);
                                            // The default scale is applied first and the shared
                                            // zoom after it, so the shared zoom wins; moveToTop
                                            // then chooses which end of the page to show from its
                                            // data index.
                                            reader.pageAdapter.applyDefaultScale(photoView);
                                            Bitmap thumbBitmap = scaleThumbnail(pageBitmaps.fullImage);
                                            thumbImageView.setImageBitmap(thumbBitmap);

                                            final float zoom = reader.getZoomScale();
                                            photoView.setScale(zoom);
                                            Logger2.e(TAG, " onLoaded moveToTop position=" + pos);

                                            moveToTop(photoView, reader.pageAdapter.toDataIndex(pos));

                                            // Keeps a reference to the shown bitmap on the view
                                            // under R.id.photoview_bitmap.
                                            photoView.setTag(R.id.photoview_bitmap, pageBitmaps.fullImage);
                                        } else {
                                            // A missing or recycled bitmap counts as a failure
                                            // only for online episodes: the page is marked not
                                            // loaded, and the dialog appears only if it is the
                                            // page now shown; other sources leave the page empty.
                                            if (reader.episode.getSourceType() == SourceType.ONLINE) {
                                                reader.loadedPages.put(pos, false);
                                                if (getCurrentItem() == pos) {
                                                    reader.showPageLoadFailDialog(pos);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, position, l2);

                    // thumbParams is shared by every page's thumbnail, so the same margins are set
                    // again on the same object for each page.
                    thumbParams.setMargins(0, (int) (ComicKongApp.getInstance().getResources()
                            .getDimension(R.dimen.thumbnail_image_top_margin)),
                            (int) (ComicKongApp.getInstance().getResources()
                                    .getDimension(R.dimen.thumbnail_image_right_margin)),
                            0);

                    pageLayout.addView(thumbImageView, thumbParams);
                } else {
                    final ComicPageViewPager pageViewPager =
                            new ComicPageViewPager(reader, pos, ComicViewerViewPager.this);
                    pageViewPager.setTag(tagPrefix + pos);
                    reader.pageAdapter.loadPage(new PageLoadListener() {
                        @Override
                        public void onPageLoaded(final PageBitmaps pageBitmaps) {
                            container.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // As in mode 0, the wait view is hidden before the result
                                        // is checked.
                                        view.setVisibility(View.GONE);
                                        if (pageBitmaps != null
                                                && pageBitmaps.fullImage != null
                                                && !pageBitmaps.fullImage.isRecycled()) {

                                            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

                                            // Split the page into its left and right halves
                                            if (((displayMode == 1 && pageBitmaps.loaded) || (displayMode == 2))
                                                    && pageBitmaps.fullImage.getWidth() >= 2
                                                    && (pageBitmaps.halfImage == null || pageBitmaps.thumbImage == null)) {
                                                // Splitting needs mode 2, or mode 1 with the page
                                                // marked loaded, and is skipped once both halves
                                                // exist, in which case the full image is shown
                                                // unsplit. halfImage receives the left half and
                                                // thumbImage the right half; a width of at least 2
                                                // keeps halfWidth above 0, and an odd width drops
                                                // the last column, so 1001 pixels give two halves of
                                                // 500.
                                                int height = pageBitmaps.fullImage.getHeight();
                                                int width = pageBitmaps.fullImage.getWidth();
                                                int halfWidth = width / 2;
                                                pageBitmaps.halfImage = Bitmap.createBitmap(pageBitmaps.fullImage, 0,
                                                        0, halfWidth, height);
                                                pageBitmaps.thumbImage = Bitmap.createBitmap(pageBitmaps.fullImage,
                                                        halfWidth, 0, halfWidth, height);

                                                // The list order decides which half the inner pager
                                                // receives first; reverseOrder puts the right half
                                                // first.
                                                if (reverseOrder) {
                                                    bitmaps.add(pageBitmaps.thumbImage);
                                                    bitmaps.add(pageBitmaps.halfImage);
                                                } else {
                                                    bitmaps.add(pageBitmaps.halfImage);
                                                    bitmaps.add(pageBitmaps.thumbImage);
                                                }

                                                // The halves are separate bitmaps because each is
                                                // narrower than the source, so the full image can be
                                                // recycled; fullImage is cleared so nothing later
                                                // draws the recycled one.
                                                pageBitmaps.fullImage.recycle();
                                                pageBitmaps.fullImage = null;
                                            } else {
                                                bitmaps.add(pageBitmaps.fullImage);
                                            }

                                            // The inner pager gets one or two bitmaps, the reading
                                            // direction and the page's data index.
                                            pageViewPager.showBitmaps(bitmaps, direction, reader.pageAdapter.toDataIndex(pos));
                                        } else {
                                            if (reader.episode.getSourceType() == SourceType.ONLINE) {
                                                reader.loadedPages.put(pos, false);
                                                if (getCurrentItem() == pos) {
                                                    reader.showPageLoadFailDialog(pos);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, position, l2);

                    pageLayout.addView(pageViewPager, fillParams);
                }

                // The spinner is shown until the first progress report, and the wait view is added
                // after the content so the FrameLayout draws it on top.
                view.findViewById(R.id.activity_reader_default_progressbar).setVisibility(View.VISIBLE);
                pageLayout.addView(view, waitParams);
                container.addView(pageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                resultView = pageLayout;
            }
            return resultView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the root view that createPage added; a null object is ignored.
            View v = (View) object;
            if (v != null) {
                container.removeView(v);
            }
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

    /**
     * Scales both axes by the thumbnail width dimension over the bitmap width, keeping the aspect:
     * a 1000 by 1500 page with a 100 pixel dimension gives 0.1 and a 100 by 150 thumbnail. Returns
     * null for a null or recycled bitmap and leaves the source untouched.
     */
    private Bitmap scaleThumbnail(Bitmap fullbitmap) {
        Bitmap thumbBitmap = null;
        if (fullbitmap != null && !fullbitmap.isRecycled()) {
            float scale = ComicKongApp.getInstance().getResources()
                    .getDimension(R.dimen.thumbnail_image_width) / fullbitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            thumbBitmap = Bitmap.createBitmap(fullbitmap, 0, 0, fullbitmap.getWidth(),
                    fullbitmap.getHeight(), matrix, true);
        }

        return thumbBitmap;
    }

    /**
     * The text colour and progress style are read by createPage as each page is built, so a change
     * reaches only pages created afterwards.
     */
    private int textColor;

    private int progressColor;

    private int progressBackColor;

    private int progressWidth;

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setProgressStyle(int color, int backgroundColor, int width) {
        progressColor = color;
        progressBackColor = backgroundColor;
        progressWidth = width;
    }
    
    /**
     * Compares the page index with the current page by reading direction. With direction 1 a lower
     * index counts as behind, otherwise a higher one. Pages behind show their end, and all others
     * their start.
     */
    public synchronized void moveToTop(PhotoView photoView, int position) {

        // For example, with direction 1 and current page 5, a page at 4 shows its end while pages
        // at 5 and later show their start; with direction 0 the comparison flips.
        Logger2.e(TAG, "moveToTop lastposition = " + reader.getCurrentPage() + ", position = "
                + position);
        if (direction == 1) {
            if (position < reader.getCurrentPage()) {
                showEnd(photoView);
            } else {
                showStart(photoView);
            }
        } else {
            if (position > reader.getCurrentPage()) {
                showEnd(photoView);
            } else {
                showStart(photoView);
            }
        }
    }

    /**
     * Moves a zoomed page so that its top left corner shows, keeping its zoom.
     */
    static void showStart(PhotoView photoView) {
        photoView.setScale(photoView.getScale(), 0, 0, false);
    }

    /**
     * Moves a zoomed page so that its bottom right corner shows, keeping its zoom.
     */
    static void showEnd(PhotoView photoView) {
        photoView.setScale(photoView.getScale(), photoView.getWidth(), photoView.getHeight(), false);
    }
}

/*
 * Builds and maintains a vertical strip of comic pages inside the screen's scroll_view_layout
 * container and loads page bitmaps into it on demand. setupPages creates one FrameLayout per page,
 * each holding a page-number and progress placeholder and followed by a divider. When the reader
 * has a payloadKey, an extra ad page is added at the end. setCurrentPage drives the rest: it
 * refreshes the split line from the screen, recycles bitmaps far from the current page and asks
 * the PageLoader for nearby ones. Each delivered bitmap goes through onPageLoaded, which adds an
 * image view, resizes the page to the bitmap's aspect ratio and, for pages at or before the split
 * line, scrolls the screen by the height change.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.util.ArrayList;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.b.PageProgressListener;
import net.nornevo.reader.ui.CircleProgressBar;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;

public class LandScapePages {

    /**
     * Pages within this distance of the current page are loaded and kept; with current page 5,
     * pages 3 to 7 stay.
     */
    public static final int PRELOAD_DISTANCE = 2;

    public static final int DIVIDER_HEIGHT = 10;

    // views
    public LinearLayout container;
    /**
     * One layout per visible page, plus the ad page at index visiblePageCount when there is one;
     * the list index is the page index used by every other method.
     */
    public ArrayList<FrameLayout> pageLayouts;
    private ArrayList<LinearLayout> pageInfoLayouts;
    public ArrayList<TextView> pageNumbers;
    private ArrayList<CircleProgressBar> progressBars;
    /**
     * Last known height of each visible page, starting at the screen height; onPageLoaded measures
     * its scroll correction against it.
     */
    public ArrayList<Integer> pageHeights;

    private LayoutParams pageLayoutParams;

    /**
     * Number of real comic pages; one less than pageCount when the last slot holds the ad.
     */
    private int visiblePageCount;

    private int pageCount;
    private int currentPage = 0;

    private int splitPageHeight;
    private int splitPageWidth;

    /**
     * Multiplies the screen width when a loaded page is sized, and both ad page dimensions.
     */
    public float zoomScale = 1.0f;

    private LandScape screen;

    private Reader reader;

    // colors
    private int dividerColor;
    private int backgroundColor;
    private int textColor;

    private PageLoader loader;

    /**
     * Index of the page the screen reports as visible; loaded pages at or before it shift the
     * scroll position.
     */
    private int splitLinePage;

    public boolean isValid = true;

    /**
     * Child position in a page layout where the image view is inserted and later looked up.
     */
    public int imageIndex = 0;

    public LandScapePages(LandScape screen, int maxPage, int currentPage,
                          Reader activity, PageLoader loader) {
        this.screen = screen;
        this.pageCount = maxPage;
        this.currentPage = currentPage;
        reader = activity;

        this.loader = loader;

        visiblePageCount = maxPage;
        if (reader.payloadKey != null) {
            // make space for ad
            visiblePageCount = maxPage - 1;
        }

        // settings
        applyTheme(reader);

        setupPages();
    }

    /**
     * Maps the reader background setting 0, 1 or 2 to divider, background and text colors; any
     * other value leaves all three at 0.
     */
    private void applyTheme(Context context) {
        int backgroundMode = AppSettings.getInstance().getReaderBackground();
        // get settings
        switch (backgroundMode) {
            case 0:
                dividerColor = Color.BLACK;
                backgroundColor = Color.WHITE;
                textColor = Color.BLACK;
                break;
            case 1:
                dividerColor = Color.rgb(128, 128, 128);
                backgroundColor = Color.BLACK;
                textColor = Color.WHITE;
                break;
            case 2:
                dividerColor = Color.BLACK;
                backgroundColor = Color.rgb(128, 128, 128);
                textColor = Color.WHITE;
                break;
        }

    }

    /**
     * Rebuilds the container from scratch. If the container view is missing, the pages are marked
     * invalid and the reader activity is finished. The lists are created only when there is at
     * least one visible page and stay null otherwise, so the other methods check them for null.
     */
    public void setupPages() {
        container = (LinearLayout) screen.findViewById(R.id.scroll_view_layout);
        if (container == null) {
            isValid = false;
            reader.finish();
            return;
        }
        container.removeAllViews();
        container.setBackgroundColor(backgroundColor);

        if (visiblePageCount > 0) {
            pageLayouts = new ArrayList<FrameLayout>(pageCount);
            pageNumbers = new ArrayList<TextView>(visiblePageCount);
            pageInfoLayouts = new ArrayList<LinearLayout>(visiblePageCount);
            progressBars = new ArrayList<CircleProgressBar>(visiblePageCount);
            pageHeights = new ArrayList<Integer>();

            // Every page starts as a screen-sized placeholder until its bitmap arrives.
            LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(
                    reader.getScreenWidth(), reader.getScreenHeight());
            // divider
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, DIVIDER_HEIGHT);

            // the following are loading view configurations
            pageLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            // progress bar
            int progressDimensions = AppUtils.dpToPx(reader, 40.0f);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    progressDimensions, progressDimensions);
            progressParams.gravity = Gravity.CENTER;
            progressParams.setMargins(0, 12, 0, 0);

            for (int page = 0; page < visiblePageCount; page++) {
                // add a layout to house the view & progress bar
                FrameLayout pageLayout = new FrameLayout(reader);
                container.addView(pageLayout, pageParams);
                pageLayouts.add(pageLayout);

                // add a divider
                View divider = new View(reader);
                divider.setBackgroundColor(dividerColor);
                container.addView(divider, dividerParams);

                LinearLayout info = new LinearLayout(pageLayout.getContext());
                info.setOrientation(LinearLayout.VERTICAL);
                info.setGravity(Gravity.CENTER);
                info.setBackgroundColor(backgroundColor);
                pageInfoLayouts.add(info);

                // add a textView to display the page number
                TextView number = new TextView(info.getContext());
                number.setText(String.valueOf(page + 1));
                number.setTextColor(textColor);
                number.setTextSize(50.0f);
                number.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                number.getPaint().setFakeBoldText(true);
                pageNumbers.add(number);
                // add a progress bar
                CircleProgressBar progressBar = new CircleProgressBar(
                        info.getContext(), Color.rgb(77, 77, 77), textColor, 8);
                progressBars.add(progressBar);

                info.addView(number, textParams);
                info.addView(progressBar, progressParams);
                pageLayout.addView(info, layoutParams);

                // Seed height from which the first scroll correction for this page is measured.
                pageHeights.add(reader.getScreenHeight());

            }
            // The ad page follows the last divider and has no placeholder, number or progress bar
            // of its own.
            if (reader.payloadKey != null) {
                // you have an ad to show BTW :D
                AdLayoutHelper helper = new AdLayoutHelper(reader.payloadBody,
                        reader.payloadKey, reader.payloadUrl,
                        reader.getScreenWidth(), reader.getScreenHeight()
                );
                splitPageWidth = reader.getScreenWidth();
                // The ad page is as wide as the screen and keeps the aspect ratio of the helper's
                // scaled size. Example: screen 1080x1920 and a scaled size of 810x1920 give 1080 *
                // 1920 / 810 = 2560 pixels high. A non-positive scaled dimension falls back to the
                // screen height.
                splitPageHeight = (helper.getScaledSize()[0] <= 0 || helper
                        .getScaledSize()[1] <= 0) ? reader.getScreenHeight()
                        : reader.getScreenWidth()
                        * helper.getScaledSize()[1]
                        / helper.getScaledSize()[0];
                FrameLayout splitPageLayout = new FrameLayout(reader);
                LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                        splitPageWidth, splitPageHeight
                );
                splitParams.gravity = Gravity.CENTER_HORIZONTAL;
                container.addView(splitPageLayout, splitParams);
                pageLayouts.add(splitPageLayout);
            }
        }
    }

    /**
     * Called by PageLoader when a page has been loaded
     *
     * @param page
     * @param d
     */
    private synchronized void onPageLoaded(int page, Bitmap d) {
        // Bitmaps can arrive while the activity is finishing or after release has cleared the
        // lists; both cases are ignored.
        if (null == reader || reader.isFinishing()) {
            return;
        }

        if (pageLayouts == null || pageLayouts.size() == 0
                || page >= pageLayouts.size()) {
            return;
        }
        FrameLayout pageLayout = pageLayouts.get(page);
        // update the placeholder with the new image
        if (pageLayout != null) {


            // A new image view is added on every load; it sits at imageIndex, which is where the
            // next line fetches it.
            addImageView(page);
            // get a reference to the new view
            ShaderImageView panelView = (ShaderImageView) pageLayout.getChildAt(imageIndex);
            // check whether we need to load a normal or split page
            if (page == visiblePageCount) {
                // set layout & add the new image view
                pageLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        (int) (splitPageWidth * zoomScale),
                        (int) (splitPageHeight * zoomScale)
                ));
                panelView.setImageBitmap(d);
            } else {
                // hide the load screen
                pageInfoLayouts.get(page).setVisibility(View.GONE);
                // prepare for a normal display
                int newWidth = (d == null) ? pageLayout.getWidth()
                        : (int) (reader.getScreenWidth() * zoomScale);
                int newLayoutHeight = (d == null) ? pageLayout.getHeight()
                        : d.getHeight() * newWidth / d.getWidth();
                Logger2.log("landScape", "newWidth = " + newWidth
                        + ", newHeight = " + newLayoutHeight);
                // set layout & add the new image view
                if (page <= splitLinePage && page != 0) {

                    pageLayout.setLayoutParams(new LinearLayout.LayoutParams(newWidth,
                            newLayoutHeight));
                    final int delta = newLayoutHeight - pageHeights.get(page);

                    panelView.setImageBitmap(d);
                    panelView.setShaderColor(reader.getFilterColor());

                    if (delta != 0) {
                        Logger2.log("landScape", "delatY = " + delta + ", page = "
                                + (page + 1));

                        // When the scroll would reach past the current child height, it is
                        // deferred through a Handler post instead of being applied at once.
                        if (screen.getScrollY()
                                + (screen.getHeight()
                                - screen.getPaddingBottom() - screen
                                .getPaddingTop())
                                + delta > screen.getChildAt(0)
                                .getHeight()) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollBy(delta);
                                }
                            });
                        } else {
                            scrollBy(delta);
                        }

                    }
                } else {
                    pageLayout.setLayoutParams(new LinearLayout.LayoutParams(newWidth,
                            newLayoutHeight));
                    panelView.setImageBitmap(d);
                    panelView.setShaderColor(reader.getFilterColor());
                }
                panelView.setTag(d);
                // Recorded so that the next load of this page computes its delta from the height
                // it has now.
                pageHeights.set(page, newLayoutHeight);
                Logger2.log("landScape mOldLayoutHeight", pageHeights.toString());

            }
        }
    }

    /**
     * programmaticScroll is true only for the duration of this scrollBy call, and both happen
     * while holding screen.lock.
     */
    private void scrollBy(final int delta) {

        synchronized (screen.lock) {
            screen.programmaticScroll = true;
            screen.scrollBy(0, delta);
            screen.programmaticScroll = false;
            Logger2.log("landScape", "scrollby = " + delta + ", mCurSplitLinePage = " + (splitLinePage + 1) + ", ScrollY = " + screen.getScrollY());
        }
    }

    /**
     * Updates/sets the page position
     *
     * @param currentMPage
     */
    public synchronized void setCurrentPage(int currentMPage) {

        Logger2.log("landScapeIndex", "page = " + (currentMPage + 1));

        currentPage = currentMPage;
        updateSplitLine();
        Logger2.log("landScapeIndex", "mCurSplitLinePage = " + (splitLinePage + 1));

        recyclePages(currentMPage);
        loadPagesAround(currentMPage);
    }

    public synchronized void updateSplitLine() {

        splitLinePage = screen.getVisiblePageIndex();

    }

    private void addImageView(int arrayIndex) {
        FrameLayout pageLayout = pageLayouts.get(arrayIndex);
        if (pageLayout != null) {
            final ShaderImageView panelView = new ShaderImageView(reader);
            panelView.setScaleType(ImageView.ScaleType.FIT_XY);
            panelView.setBackgroundColor(backgroundColor);
            pageLayout.addView(panelView, imageIndex, pageLayoutParams);
        }
    }

    /**
     * Frees the bitmap of the image view at imageIndex and removes that view. Nothing changes if
     * that child is not an image view or has no bitmap, so placeholders stay as they are.
     */
    private void recycleImage(int arrayIndex) {
        FrameLayout pageLayout = pageLayouts.get(arrayIndex);
        if (pageLayout != null) {
            // check whether this child view is a ImageView or a progress
            // bar/status text layout
            View child = pageLayout.getChildAt(imageIndex);
            if (child instanceof ShaderImageView) {
                ShaderImageView panelView = (ShaderImageView) child;
                // recycle the bitmap
                Drawable drawable = panelView.getDrawable();
                if (drawable != null) {
                    BitmapDrawable bDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bDrawable.getBitmap();
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        // remove the ImageView from the layout
                        panelView.setImageDrawable(null);
                        // With the image gone, needsLoad reports the page as unloaded again.
                        pageLayout.removeViewAt(imageIndex);

                    }
                }
            }

        }
    }

    public int getSplitLinePage() {
        return splitLinePage;
    }

    /**
     * Recycles unneeded pages
     *
     * @param currentPage
     */
    private synchronized void recyclePages(int currentPage) {
        if (pageLayouts != null) {
            int numPages = pageLayouts.size();
            // Every page index outside [current - 2, current + 2] is recycled, including the ad
            // page.
            int lowerLimit = currentPage - PRELOAD_DISTANCE;
            int upperLimit = currentPage + PRELOAD_DISTANCE;

            // iterate through the pages recycling pages not within the limit
            for (int i = 0; i < numPages; i++) {
                if (i < lowerLimit || i > upperLimit) {
                    onPageRecycled(i, pageLayouts.get(currentPage));
                }
            }
        }
    }

    /**
     * Checks child 0, which is where addImageView places the image while imageIndex is 0; a page
     * still showing only its placeholder needs loading.
     */
    public boolean needsLoad(int page) {
        boolean needs = false;

        if (pageLayouts != null) {
            ViewGroup pageLayout = pageLayouts.get(page);
            if (pageLayout != null) {
                // we need to load the view if it has never been loaded before
                needs = !(pageLayout.getChildAt(0) instanceof ShaderImageView);
            }
        }
        return needs;
    }

    /**
     * Loads the current page first, then the others within PRELOAD_DISTANCE below pageCount. For
     * page 0 the neighbours start at 1, since 0 is already done. For page 4 the loop visits 2, 3,
     * 5 and 6 and skips 4. An index past the last layout returns early.
     */
    public void loadPagesAround(int currentPage) {
        if (null == reader || reader.isFinishing() || currentPage < 0) {
            return;
        }

        if (pageLayouts != null && !pageLayouts.isEmpty()) {
            if (currentPage > (pageLayouts.size() - 1)) {
                return;
            }

            if (needsLoad(currentPage)) {
                loadPage(currentPage);
            }

            // check whether to load the pages surrounding the current one
            int lowerLimit = currentPage == 0 ? 1 : currentPage - PRELOAD_DISTANCE < 0 ? 0 : currentPage - PRELOAD_DISTANCE;
            int upperLimit = currentPage + PRELOAD_DISTANCE;
            for (int i = lowerLimit; i <= upperLimit && i < pageCount; ) {
                if (needsLoad(i)) {
                    loadPage(i);
                }
                // the current page was already handled above
                if (++i == currentPage) {
                    i++;
                }
            }
        }
    }

    /**
     * Asks the loader for a page's bitmap and shows the download progress
     *
     * @param page
     */
    private void loadPage(final int page) {
        // The loader gets a callback that hands the bitmap to onPageLoaded and a listener that
        // reports download progress for this page.
        loader.loadPage(new BitmapCallback() {
            @Override
            public void onBitmapReady(int page, Bitmap bitmap) {
                onPageLoaded(page, bitmap);
            }
        }, page, new PageProgressListener() {

            @Override
            public void onProgress(final int progress) {
                // Progress for the ad page, which has no progress bar, is dropped. The update
                // itself is posted to the bar's view so it runs on the UI thread.
                if (progressBars != null && !progressBars.isEmpty() && page < progressBars.size()) {
                    progressBars.get(page).post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked because release may have cleared the list before the
                            // posted runnable runs.
                            if (progressBars != null && !progressBars.isEmpty()) {
                                CircleProgressBar progressBar = progressBars
                                        .get(page);
                                if (progressBar != null)
                                    progressBar.setProgress(progress);
                            }

                        }
                    });

                }
            }
        });
    }

    /**
     * Shows the page's placeholder again after its image is removed; the ad page has none.
     */
    private void onPageRecycled(int position, ViewGroup pageLayout) {
        // recycle the view
        recycleImage(position);
        // show the loading screen again
        if (position < visiblePageCount) {
            pageInfoLayouts.get(position).setVisibility(View.VISIBLE);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * Clears all view lists and releases the screen; later page loads and progress updates then
     * find empty lists and return.
     */
    public void release() {
        if (pageLayouts != null)
            pageLayouts.clear();
        if (pageInfoLayouts != null)
            pageInfoLayouts.clear();
        if (pageNumbers != null)
            pageNumbers.clear();
        if (progressBars != null)
            progressBars.clear();
        if (screen != null) {
            screen.release();
        }
    }
}

/*
 * Checks how PagerPhotoUtils.applyToPages reaches the pages of a ViewPager, which it finds by tag
 * prefix plus position. pagerAt builds a four-page pager of PhotoViews tagged as the reader tags
 * them, attaches it to an activity, moves it to the wanted page and runs the main looper so every
 * page exists. In Scale mode the pages on either side of the given position take the reader's zoom
 * scale of 2, while the centre stays at 1. In ShadeColor mode the centre and both neighbours get a
 * colour filter, and pages two away are untouched in both modes.
 */
package net.nornevo.reader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import net.nornevo.reader.comicviewer.activities.Reader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PageTagsTest {
    private static final int PAGES = 4;
    private Reader reader;

    @Before
    public void setUp() {
        // The activity is only constructed, without its lifecycle being run; it serves as the
        // reader argument whose zoom scale of 2 the Scale assertions expect on the neighbours.
        reader = Robolectric.buildActivity(Reader.class).get();
        reader.setZoomScale(2f);
    }

    /** A pager of PhotoViews tagged "currentview" + position, as the reader tags its pages, showing current. */
    private ViewPager pagerAt(int current) {
        final Context context = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(context);
        // A limit of four keeps every page instantiated. At the default limit of one, page 3 would
        // not exist while page 1 is shown, and scaleOf would fail on a null view.
        pager.setOffscreenPageLimit(PAGES);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return PAGES;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView view = new PhotoView(context);
                view.setImageDrawable(new BitmapDrawable(context.getResources(),
                        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
                // The tag must be the prefix passed to applyToPages followed by the zero-based
                // position, since pages are looked up by that string.
                view.setTag("currentview" + position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // The pager populates its pages only once it is attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);
        // Without smooth scrolling the move has no animation to wait for, and idling the main
        // looper then runs the posted layout and population work.
        pager.setCurrentItem(current, false);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    private static float scaleOf(ViewPager pager, int position) {
        // findViewWithTag returns null for a page the pager has not instantiated, so this relies
        // on the offscreen limit set in pagerAt.
        return ((PhotoView) pager.findViewWithTag("currentview" + position)).getScale();
    }

    @Test
    public void zoomReachesTheNeighboursOfTheZeroBasedPosition() {
        // With page 1 shown, neighbours 0 and 2 reach scale 2, while page 1 itself and page 3, two
        // away, keep the default scale 1.
        ViewPager pager = pagerAt(1);
        PagerPhotoUtils.applyToPages(pager, "currentview", 1, PagerPhotoUtils.ApplyMode.Scale, reader);
        assertEquals(2f, scaleOf(pager, 0), 0.01f);
        assertEquals(1f, scaleOf(pager, 1), 0.01f);
        assertEquals(2f, scaleOf(pager, 2), 0.01f);
        assertEquals(1f, scaleOf(pager, 3), 0.01f);

        // Each call builds a new pager, so scales from the previous case do not carry over; at the
        // first page only page 1 is a neighbour.
        pager = pagerAt(0);
        PagerPhotoUtils.applyToPages(pager, "currentview", 0, PagerPhotoUtils.ApplyMode.Scale, reader);
        assertEquals(2f, scaleOf(pager, 1), 0.01f);
        assertEquals(1f, scaleOf(pager, 2), 0.01f);

        // At the last page, 3, only page 2 is scaled, and page 1, two away, keeps scale 1.
        pager = pagerAt(PAGES - 1);
        PagerPhotoUtils.applyToPages(pager, "currentview", PAGES - 1, PagerPhotoUtils.ApplyMode.Scale, reader);
        assertEquals(2f, scaleOf(pager, PAGES - 2), 0.01f);
        assertEquals(1f, scaleOf(pager, PAGES - 3), 0.01f);
    }

    @Test
    public void shadeReachesTheCentreTooAndZoomLeavesTheShadeAlone() {
        ViewPager pager = pagerAt(1);
        PagerPhotoUtils.applyToPages(pager, "currentview", 1, PagerPhotoUtils.ApplyMode.Scale, reader);
        // Scale mode sets no colour filter, even on a neighbour it scaled.
        assertNull(((PhotoView) pager.findViewWithTag("currentview0")).getColorFilter());

        PagerPhotoUtils.applyToPages(pager, "currentview", 1, PagerPhotoUtils.ApplyMode.ShadeColor, reader);
        // Positions 0 to 2 are the centre and both neighbours of page 1; page 3 stays without a
        // filter.
        for (int i = 0; i <= 2; i++) {
            assertNotNull(((PhotoView) pager.findViewWithTag("currentview" + i)).getColorFilter());
        }
        assertNull(((PhotoView) pager.findViewWithTag("currentview3")).getColorFilter());
    }
}

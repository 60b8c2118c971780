package net.nornevo.reader.main.navigations;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.PagerAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The banner pager's loop: with the loop on, one copy of the last page stands before the first and
 * one copy of the first after the last, and positions map between the two numberings.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopPagerAdapterTest {

    private static PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
    }

    @Test
    public void loopAddsOnePageAtEachEnd() {
        LoopPagerAdapter adapter = new LoopPagerAdapter(pages(3));
        adapter.setInfiniteLoop(true);

        assertEquals(5, adapter.getCount());
        assertEquals(3, adapter.getRealCount());
        // virtual 0 shows the last page, virtual 4 the first
        assertEquals(2, adapter.toRealPosition(0));
        assertEquals(0, adapter.toRealPosition(1));
        assertEquals(2, adapter.toRealPosition(3));
        assertEquals(0, adapter.toRealPosition(4));
        assertEquals(1, adapter.toVirtualPosition(0));
        assertEquals(3, adapter.toVirtualPosition(2));
        // the banner adapter maps virtual positions to its list with LoopViewPager.previousPosition
        assertEquals(2, LoopViewPager.previousPosition(0, 3));
        assertEquals(0, LoopViewPager.previousPosition(4, 3));
    }

    @Test
    public void withoutLoopOrPagesPositionsStayAsTheyAre() {
        LoopPagerAdapter adapter = new LoopPagerAdapter(pages(3));
        assertEquals(3, adapter.getCount());
        assertEquals(2, adapter.toRealPosition(2));

        LoopPagerAdapter empty = new LoopPagerAdapter(pages(0));
        empty.setInfiniteLoop(true);
        assertEquals(0, empty.getCount());
        assertEquals(0, empty.toVirtualPosition(0));
    }
}

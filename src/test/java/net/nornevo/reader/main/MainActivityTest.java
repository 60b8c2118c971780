/*
 * Starts MainActivity under Robolectric and checks the drawer's six titles, then taps index 3 and
 * checks that HistoryFragment is shown with its title and index. A second test opens the more-hot
 * list, saves instance state, sends the Bundle through a Parcel and builds a new activity from it.
 * It then checks that the restored list loads rows, both on its first tab and after the second
 * sort tab is selected. settle mixes virtual looper time with real sleeps, and findTabs searches
 * the fragment's views for its TabLayout.
 */
package net.nornevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.main.list.BaseListFragment;
import net.nornevo.reader.main.more.HotLatestListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * The main screen starts on the home page and its drawer offers the six tabs; picking one shows
 * that page with its title.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ApiTestSupport {

    @Test
    public void startsOnHomeWithSixDrawerTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The activity opens on the home page fragment.
        assertTrue(activity.getCurrentFragment() instanceof MainPageFragment);

        GridView grid = (GridView) activity.findViewById(R.id.fragment_menu_gridView);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((MenuFragment.MenuItem) grid.getAdapter().getItem(i)).title);
        }
        // The expected order is home, bookshelf, favorites, history, downloads, settings. Tests
        // elsewhere rely on these positions.
        assertEquals(Arrays.asList("首页", "书架", "收藏", "历史", "下载", "设置"), titles);

        // the history tab (index 3)
        grid.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
        // The current index follows the tapped position.
        assertEquals(3, activity.getCurIndex());
        TextView title = (TextView) activity.findViewById(R.id.lbl_title);
        assertEquals("历史", title.getText().toString());
    }

    private static void settle() throws InterruptedException {
        // 30 rounds, each advancing the looper by 100 ms and sleeping 50 ms. That is about 3 s of
        // looper time, enough for delayed posts and for network callbacks.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static TabLayout findTabs(View view) {
        // Searches depth-first and returns the first TabLayout found, or null when the tree has
        // none.
        if (view instanceof TabLayout) {
            return (TabLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TabLayout tabs = findTabs(((ViewGroup) view).getChildAt(i));
                if (tabs != null) {
                    return tabs;
                }
            }
        }
        return null;
    }

    @Test
    public void moreHotListLoadsItsOtherSortTabsAfterTheScreenIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.get().findViewById(R.id.more_hot).performClick();
        settle();
        assertTrue(controller.get().getCurrentFragment() instanceof HotLatestListFragment);

        // the saved state goes through a parcel, as when the system brings the app back
        Bundle saved = new Bundle();
        // Pauses and stops before saving, in the same order Android uses when it saves state.
        controller.pause().stop().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds the parcel so readBundle starts at the first byte written.
        parcel.setDataPosition(0);
        // readBundle is given the test's class loader so the saved fragment state can be read
        // back.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        parcel.recycle();
        settle();
        BaseListFragment list = (BaseListFragment) restored.getCurrentFragment();
        RecyclerView rows = list.getRecyclerView();
        // The restored list fragment loads its first tab without any click.
        assertTrue(rows.getAdapter().getItemCount() > 0);
        // Selects the second tab, index 1. The test would end with a NullPointerException if the
        // view had no TabLayout.
        findTabs(list.getView()).getTabAt(1).select();
        settle();
        // the other sort tab builds its page key and loads its comics
        assertTrue(rows.getAdapter().getItemCount() > 0);
    }
}

/*
 * Tests the favorites and history tabs under Robolectric. Setup starts MainActivity on a fresh
 * database, opens the details of comics 101 and 103 and taps favorite on each, so both tabs begin
 * with two entries. openTab picks a drawer tab by position and returns the list of the fragment
 * then shown. settle drains the main looper between steps, because pages load and update after the
 * click returns. A plain unit test also checks how HistoryItem sorts.
 */
package net.nornevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;


import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * The favorites and history tabs after two comics were favorited on their details pages (leaving
 * a details page records the visit): an entry opens its details, one is deleted from its item
 * menu, and the history is cleared from the title bar.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryPagesTest extends ApiTestSupport {
    private MainActivity activity;

    @Before
    public void favoriteTwoComics() throws Exception {
        freshDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the second comic leaves the first one's details page. Per the class comment,
        // leaving records the visit, and that is the history the tests read.
        for (String comicId : new String[]{"101", "103"}) {
            openDetails(activity, comicId);
            settle();
            activity.findViewById(R.id.btn_add_favorite).performClick();
            settle();
        }
    }

    @Test
    public void favoritesPageOpensAndDeletesAnEntry() throws Exception {
        // Position 2 in the drawer is favorites, whose list has the id R.id.RecyclerView.
        RecyclerView list = openTab(2, R.id.RecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        // A long click opens the entry's menu dialog, and its delete button removes that one
        // favorite.
        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_single_history).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        settle();
        // The test doesn't decide which comic survives. It reads the id from the details page that
        // opened, then expects store flag 1 for that comic and 0 for the other.
        String kept = ((NetBookInfoFragment) activity.getCurrentFragment()).getComic().comicId;
        assertEquals(1, FavoriteDb.getStoreFlag(activity, kept));
        assertEquals(0, FavoriteDb.getStoreFlag(activity, kept.equals("101") ? "103" : "101"));
    }

    @Test
    public void historyPageOpensDeletesAndClears() throws Exception {
        // Position 3 is history, whose list uses android.R.id.list.
        RecyclerView list = openTab(3, android.R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof NetBookInfoFragment);

        // Going back shows history again with a new view, so the list is looked up again before it
        // is used.
        activity.onBackPressed();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
        list = (RecyclerView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        list.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_single_history).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());

        // The title bar's second right button asks to clear the whole history, and the dialog's OK
        // confirms it.
        activity.findViewById(R.id.btn_right_second).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dailog_ok).performClick();
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void historyOrderPutsNewestFirstAndUndatedEntriesLast() {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        // Two empty and two set timestamps in mixed order. Sorting must put the newer stamp first
        // and both empty ones last.
        for (String time : new String[]{"", "2020-01-01 10:00:00", "", "2021-05-01 10:00:00"}) {
            HistoryComic comic = new HistoryComic();
            comic.timestamp = time;
            items.add(new HistoryItem(comic));
        }
        Collections.sort(items);
        List<String> times = new ArrayList<String>();
        for (HistoryItem item : items) {
            times.add(item.getTimestamp());
        }
        assertEquals(Arrays.asList("2021-05-01 10:00:00", "2020-01-01 10:00:00", "", ""), times);
    }

    /**
     * The fragment is read after settle, because the tab switch finishes in posted work.
     */
    private RecyclerView openTab(int index, int listId) throws InterruptedException {
        ((GridView) activity.findViewById(R.id.fragment_menu_gridView)).performItemClick(null, index, index);
        settle();
        return (RecyclerView) activity.getCurrentFragment().getView().findViewById(listId);
    }

    /**
     * 20 rounds of 30 ms sleep plus draining the looper, about 0.6 s, so work from other threads
     * can post its results and those results then run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Builds MainActivity, lets the home page load from the server, then taps the first card of a hot
 * list. For a comic it checks the details header, the three tabs' contents and favoriting. For an
 * animation it checks the week strip, the details, the episode grid and the play activity that an
 * episode starts. settle stands in for every wait, so each step gets a fixed amount of looper and
 * real time.
 */
package net.nornevo.reader.comicdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.animation.AnimationDetailFragment2;
import net.nornevo.reader.main.animation.AnimationPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * From the home page a person opens a comic and an animation: the details pages show what the
 * home card showed, their tabs and episodes, favorite and play.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDetailsTest extends ApiTestSupport {

    /** Lets the main looper run (timers included) while the stub server answers. */
    private static void settle() throws InterruptedException {
        // 30 passes: 3 s of looper time and at least 1.5 s of real time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static String firstCardTitle(RecyclerView list) {
        // Child 0 is the first card laid out in the RecyclerView; its book_info view holds the
        // title.
        return ((TextView) list.getChildAt(0).findViewById(R.id.book_info)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void comicCardOpensDetailsWithTabsAndFavorite() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        RecyclerView hot = (RecyclerView) activity.findViewById(R.id.free_comics_hot);
        // The hot list must have cards laid out after loading, or the title read below fails.
        assertTrue(hot.getChildCount() > 0);
        String title = firstCardTitle(hot);
        hot.getChildAt(0).performClick();
        settle();

        assertTrue(activity.getCurrentFragment() instanceof NetBookInfoFragment);
        // The details page shows the same name as the card that opened it.
        assertEquals(title, text(activity, R.id.txt_name));
        assertTrue(text(activity, R.id.txt_author).length() > 0);

        // the resources tab (shown first) lists the comic's sites
        ListView sites = (ListView) activity.findViewById(R.id.comic_details_pagers).findViewById(R.id.scroll);
        // The resources list sits in the pager under the id scroll.
        assertTrue(sites.getAdapter().getCount() > 1); // spacer row + sites

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.comic_details_list_tabs);
        // The details page has exactly three tabs; tab 0 holds the description.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(0).select();
        settle();
        TextView description = (TextView) activity.findViewById(R.id.comic_details_description);
        assertNotNull(description);
        assertTrue(description.getText().length() > 0);

        tabs.getTabAt(2).select();
        settle();
        // The comments tab uses the id scroll for a RecyclerView; its items start with a spacer
        // and a section title.
        RecyclerView comments = (RecyclerView) activity.findViewById(R.id.comic_details_pagers).findViewById(R.id.scroll);
        assertTrue(comments.getAdapter().getItemCount() > 2); // spacer, section title, comment(s), footer

        NetBookInfoFragment details = (NetBookInfoFragment) activity.getCurrentFragment();
        String comicId = details.getComic().comicId;
        activity.findViewById(R.id.btn_add_favorite).performClick();
        settle();
        // Favoriting stores flag 1 for the comic in FavoriteDb and changes the button's text.
        assertEquals(1, FavoriteDb.getStoreFlag(activity, comicId));
        assertEquals(activity.getString(R.string.favourited), text(activity, R.id.btn_add_favorite));
    }

    @Test
    public void animationCardOpensDetailsAndEpisodePlays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((RadioButton) activity.findViewById(R.id.fragment_main_page_radio_animation)).performClick();
        settle();

        // the week strip has seven days
        ViewGroup week = (ViewGroup) activity.findViewById(R.id.main_page_new_commend);
        assertEquals(7, week.getChildCount());

        RecyclerView hot = (RecyclerView) activity.findViewById(R.id.animations_hot);
        assertTrue(hot.getChildCount() > 0);
        String title = firstCardTitle(hot);
        hot.getChildAt(0).performClick();
        settle();

        assertTrue(activity.getCurrentFragment() instanceof AnimationDetailFragment2);
        assertEquals(title, text(activity, R.id.animation_name));

        GridView episodes = (GridView) activity.findViewById(R.id.grid_episode);
        assertTrue(episodes.getAdapter().getCount() > 0);
        // Clicks position 0 with id 0. Robolectric records the started intent instead of launching
        // it, and the test reads it next.
        episodes.performItemClick(episodes.getChildAt(0), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(AnimationPlayActivity.class.getName(), play.getComponent().getClassName());

        // The player is built from the recorded intent, so it receives the episode data the grid
        // sent.
        AnimationPlayActivity player = Robolectric.buildActivity(AnimationPlayActivity.class, play).setup().get();
        settle();
        String url = shadowOf((WebView) player.findViewById(R.id.play_web_view)).getLastLoadedUrl();
        assertNotNull(url);
        // The WebView's last loaded URL must end with autoplay=1.
        assertTrue(url, url.endsWith("autoplay=1"));
        View back = player.findViewById(R.id.animation_detail_back);
        // The back button finishes the player activity.
        back.performClick();
        assertTrue(player.isFinishing());
    }
}

/*
 * Checks the start of the app by building activities under Robolectric and asserting on what they
 * start, show or keep. Each test runs the main looper with idle or idleFor so posted and delayed
 * work happens. Where answers arrive off the main thread, the test sleeps 50 ms and idles in a
 * loop, up to a fixed count, before asserting. Two tests first call another test and then take the
 * activity it left from ComicKongApp's current activity, so they rely on every step of that test
 * passing.
 */
package net.nornevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.concurrent.TimeUnit;

import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.feedback.FeedBackActivity;
import net.nornevo.reader.guide.ComicGuideActivity;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.pwd.UnLockActivity;
import net.nornevo.reader.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The start of the app: the splash opens the guide on a first run and the main screen later,
 * handing on a tapped push message; the main screen registers as the activity in front, asks
 * for the passcode when one is set and opens the comic a push message names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ApiTestSupport {

    @Test
    public void applicationIsComicKongApp() {
        // The application Robolectric created must be the app class itself and the same object its
        // static getInstance returns.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ComicKongApp);
        assertSame(RuntimeEnvironment.getApplication(), ComicKongApp.getInstance());
    }

    @Test
    public void splashShowsGuideOnFirstRunThenMainScreenWithPushExtras() {
        // Robolectric gives each test empty app data, so this launch is a first run: the guide
        // must be the started activity and the splash must finish.
        WellcomeActivity first = Robolectric.buildActivity(WellcomeActivity.class).setup().get();
        Intent guide = shadowOf(first).getNextStartedActivity();
        assertEquals(ComicGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The message content names comic 7 and travels as a Serializable extra under key_message.
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"comicid\":7}");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), WellcomeActivity.class);
        launch.putExtra("key_message", message);
        WellcomeActivity second = Robolectric.buildActivity(WellcomeActivity.class, launch).setup().get();
        // Runs 2100 ms of main-looper time, just past the splash's 2 s delay, so its delayed start
        // of the main screen happens.
        shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
        Intent main = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The push message must be handed on to MainActivity under the same key.
        assertNotNull(main.getSerializableExtra("key_message"));
    }

    @Test
    public void mainScreenIsTrackedAndFinishedByFinishAll() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Pending main-looper tasks run first, so anything the activity posted at start has
        // happened before the current activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, ComicKongApp.getInstance().getCurrentActivity());

        // Finishing every tracked activity must reach this one; isFinishing shows finish() was
        // called.
        ComicKongApp.getInstance().finishAllActivities();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passcodeAsksForUnlockAtStart() {
        // A non-empty lock password must make MainActivity start the unlock screen.
        AppSettings.getInstance().setLockPassword("1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        boolean unlock = false;
        // Every started intent is drained, because the unlock screen need not be the first one
        // started; an intent without a component compares as null and never matches.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            unlock |= UnLockActivity.class.getName().equals(next.getComponent() == null ? null
                    : next.getComponent().getClassName());
        }
        assertTrue(unlock);
        // Cleared after the check so the password does not carry into later steps.
        AppSettings.getInstance().setLockPassword("");
    }

    @Test
    public void pushMessageOpensTheComic() {
        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"comicid\":7}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("key_message", message);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The comic named in the message must become the current page as its detail fragment.
        assertTrue(activity.getCurrentFragment() instanceof NetBookInfoFragment);
    }

    @Test
    public void searchPageFindsAComicByKeyword() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putBoolean("is_comic_choose", true);
        // addPage pushes a page by its PageType code with the given arguments; the search page
        // must then be current.
        activity.addPage(PageType.SEARCH.getCode(), args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SearchFragment2);

        TextView edit = (TextView) activity.findViewById(R.id.fragment_search_edit_text);
        edit.setText("星火");
        // Sending IME_ACTION_SEARCH to the field runs the same path as the keyboard's search key.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.fragment_search_result_list);
        waitFor(results);
        assertTrue(results.getAdapter().getItemCount() > 0);
    }

    @Test
    public void searchSubmittedTwiceShowsEachComicOnce() throws Exception {
        // Reuses the previous test to reach a search page with results, then fetches its activity
        // as the app's current one.
        searchPageFindsAComicByKeyword();
        MainActivity activity = (MainActivity) ComicKongApp.getInstance().getCurrentActivity();
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.fragment_search_result_list);
        int once = results.getAdapter().getItemCount();

        TextView edit = (TextView) activity.findViewById(R.id.fragment_search_edit_text);
        // The same keyword is submitted twice in a row; the list must not gain duplicate rows from
        // the two answers.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // waitFor would return at once because the list already has rows, so a fixed 40 rounds of
        // 50 ms, about 2 s, gives both answers time to arrive.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(once, results.getAdapter().getItemCount());
    }

    @Test
    public void searchLeavesOutAdultTitlesAndKeepsResultsAfterDetails() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // null arguments open the search page without extra options.
        activity.addPage(PageType.SEARCH.getCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView edit = (TextView) activity.findViewById(R.id.fragment_search_edit_text);
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.fragment_search_result_list);
        edit.setText("深海"); // only the title rated 18 holds it
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A fixed 20 rounds, about 1 s, is used because an empty list is the expected result, and
        // waitFor would run to its limit on it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, results.getAdapter().getItemCount());

        edit.setText("星火");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(results);
        int found = results.getAdapter().getItemCount();
        // The list is measured and laid out by hand at 480×800 so it creates child views that can
        // be clicked.
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof NetBookInfoFragment);
        // Back returns to the search page; the list is looked up again because the view may have
        // been rebuilt, and its count must match the one before the details.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        results = (RecyclerView) activity.findViewById(R.id.fragment_search_result_list);
        assertEquals(found, results.getAdapter().getItemCount());
    }

    @Test
    public void keywordResultListShowsComicsOfAnAuthor() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = new Bundle();
        args.putInt("mode", 1);
        args.putString("filter", "林一帆");
        // The page opened from the SEARCHRESULT code with these arguments must be
        // OnlineSearchFragment.
        activity.addPage(PageType.SEARCHRESULT.getCode(), args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof OnlineSearchFragment);

        ListView list = (ListView) activity.findViewById(R.id.activity_result_lv_content);
        // Polls up to 100 rounds of 50 ms, about 5 s, until the adapter exists and holds a row.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void episodeListShowsTheEpisodesOfAResource() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Resource resource = new Resource();
        resource.comicId = "101";
        resource.comicName = "星火少年";
        resource.resourceId = 201;
        resource.siteId = 1;
        Bundle args = new Bundle();
        // The resource with its comic, resource and site ids is passed as a Serializable argument
        // under "resource".
        args.putSerializable("resource", resource);
        activity.addPage(PageType.ONLINEEPLIST.getCode(), args);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof EpisodeListFragment);

        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                activity.findViewById(R.id.ep_list)).getRefreshableView();
        // Header views count in the adapter's count, so episodes are present only when the count
        // exceeds the header count.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == list.getHeaderViewsCount()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getCount() > list.getHeaderViewsCount());
    }

    @Test
    public void reversedEpisodeListStaysReversedAfterARefresh() throws Exception {
        // Reuses the previous test to reach a filled episode list, then fetches its activity as
        // the app's current one.
        episodeListShowsTheEpisodesOfAResource();
        MainActivity activity = (MainActivity) ComicKongApp.getInstance().getCurrentActivity();
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                activity.findViewById(R.id.ep_list)).getRefreshableView();
        // The first episode sits at the position right after the headers.
        int top = list.getHeaderViewsCount();
        activity.findViewById(R.id.btn_reverse).performClick();
        // The top item after reversing is remembered by identity, to detect when a reload replaces
        // it.
        Episode first = (Episode) list.getAdapter().getItem(top);

        activity.findViewById(R.id.btn_retry).performClick();
        // Waits until the top item is a new object, which shows the list was filled again after
        // the retry click.
        for (int i = 0; i < 100 && list.getAdapter().getItem(top) == first; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getItem(top) != first);
        // The reloaded top episode must carry the same id as before, so the reversed order
        // survives the refresh.
        assertEquals(first.episodeId, ((Episode) list.getAdapter().getItem(top)).episodeId);
    }

    @Test
    public void feedbackReplyIsKeptOnTheDevice() {
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.umeng_fb_send_content)).setText("阅读时翻页卡顿");
        activity.findViewById(R.id.fd_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.feedbacklistview);
        // One send must leave two rows in the list, and the first reply stored in the default
        // conversation must hold the typed text.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("阅读时翻页卡顿", new FeedbackAgent(activity).getDefaultConversation()
                .getReplyList().get(0).content);
    }

    @Test
    public void searchTypeSwitchShowsThatTypesHotKeysAndItems() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.addPage(PageType.SEARCH.getCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup keys = (ViewGroup) activity.findViewById(R.id.search_hot_keys_container);
        RecyclerView hot = (RecyclerView) activity.findViewById(R.id.search_hot_list);
        // The comic type's hot keys come first, with 星火少年 as the first key.
        waitForKey(keys, "星火少年");

        // Switching to the animation type must replace the keys, with 機甲少女 first, and fill the hot
        // list.
        activity.findViewById(R.id.fragment_search_radio_animation).performClick();
        waitForKey(keys, "机甲少女");
        waitFor(hot);
        assertTrue(hot.getAdapter().getItemCount() > 0);

        // Switching back must bring the comic type's keys back.
        activity.findViewById(R.id.fragment_search_radio_comic).performClick();
        waitForKey(keys, "星火少年");
    }

    /**
     * Polls up to 100 rounds of 50 ms until the container's first child, read as a TextView, shows
     * the given text, then asserts it so a timeout fails here.
     */
    private static void waitForKey(ViewGroup keys, String first) throws InterruptedException {
        for (int i = 0; i < 100 && (keys.getChildCount() == 0
                || !first.equals(((TextView) keys.getChildAt(0)).getText().toString())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(first, ((TextView) keys.getChildAt(0)).getText().toString());
    }

    /**
     * Polls up to 100 rounds of 50 ms, about 5 s, until the adapter exists and has an item; it
     * asserts nothing, so callers check the count themselves. Sleeping lets background answers
     * arrive, and idling runs the callbacks they posted.
     */
    private static void waitFor(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

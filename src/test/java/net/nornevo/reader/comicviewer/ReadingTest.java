/*
 * Drives the reader with Robolectric the way a user would, starting from a freshly built main
 * activity. Each test taps through lists, takes the intent the previous screen fired, builds the
 * next activity from it and lets the main looper run before it checks the screen. A page counts as
 * shown when the reader pager's current view holds a PhotoView bitmap. That bitmap must match the
 * image file of the same name under stubs/data/images in width and in one pixel. The @Before step
 * gives every test mounted external storage and a database that is opened again from scratch.
 */
package net.nornevo.reader.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.comicviewer.activities.NextEpisodeFragment;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.activities.ReaderWebViewActivity;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.download.DownloadService;
import net.nornevo.reader.file.FileItem;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import uk.co.senab.photoview.PhotoView;

/**
 * Reading, as a person reaches it from the main screen: an online episode from a comic's details,
 * split pages, a 易查 chapter in the web reader, an archive imported through the file manager and
 * a downloaded episode, the last two opened from the bookshelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends ApiTestSupport {

    @Before
    public void freshDeviceWithStorage() throws Exception {
        // Storage is marked mounted before anything runs, so code that checks the storage state
        // treats it as available; the archive and download tests write their files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the database helper keeps its database in static fields; each test starts from a first open
        freshDatabase();
    }

    @Test
    public void onlineEpisodeShowsServerPagesAndOpensTheNextEpisode() throws Exception {
        MainActivity activity = start();
        ListView episodes = episodeList(activity, "101", "诺文漫画");
        tapRow(episodes, 0);
        // The reader is built here instead of through open() because the test keeps the
        // controller, which it later pauses to make the reader save its history.
        ActivityController<Reader> controller = Robolectric.buildActivity(Reader.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Reader reader = controller.get();
        settle();
        assertShows(reader, "pages/101/3001_1.png");

        // The x coordinate is the rightmost pixel column of the display and y sits near the top,
        // so every tap lands on the right edge.
        PointF right = new PointF(reader.getResources().getDisplayMetrics().widthPixels - 1, 10);
        for (int i = 0; i < 3; i++) { // to the last page, then past it
            reader.onTap(right);
        }
        settle();
        // The prompt is looked up by the tag "next page"; if it was never added, getView() throws
        // and the test fails there.
        NextEpisodeFragment prompt = (NextEpisodeFragment) reader.getSupportFragmentManager().findFragmentByTag("next page");
        assertEquals("第2话", ((TextView) prompt.getView().findViewById(R.id.next_episode_num)).getText().toString());
        prompt.getView().findViewById(R.id.next_episode).performClick();
        settle();
        // After the prompt is used, the title reads comic name and episode name joined by an
        // underscore, which shows the reader switched episodes in place.
        assertEquals("星火少年_第2话", ((TextView) reader.findViewById(R.id.activity_reader_topbar_tv_title)).getText().toString());
        assertShows(reader, "pages/101/3002_1.png");

        // One tap moves from the first page to the second, and pausing should write that position
        // to the history table.
        reader.onTap(right);
        controller.pause();
        HistoryComic history = null;
        // The history row need not exist yet when pause returns, so the DAO is polled for up to
        // 5000 ms of wall-clock time with a settle between tries; if it never appears, history
        // stays null and the next assertion throws.
        for (long end = System.currentTimeMillis() + 5000; history == null && System.currentTimeMillis() < end; settle()) {
            history = HistoryBookDao.findByEpisodeId(reader, 3002);
        }
        assertEquals("101", history.comicId);
        // The page index is zero-based: the single tap from the episode's first page leaves index
        // 1.
        assertEquals(1, history.pageIndex);
    }

    @Test
    public void splitModeOnAndOffLeavesPagesLoading() throws Exception {
        MainActivity activity = start();
        tapRow(episodeList(activity, "101", "诺文漫画"), 0);
        Reader reader = open(activity, Reader.class);
        View divide = reader.findViewById(R.id.activity_reader_menu_line_function_btn_divide);
        divide.performClick(); // auto → forced split: the page's left half
        settle();
        // In forced split the shown bitmap is only the left half of the page, so its width of 30
        // is half the source image's width.
        assertEquals(30, shownPage(reader).getWidth());
        divide.performClick(); // forced split → none: the whole page again
        settle();
        // Switching split off must load the full page again; assertShows fails with "no page
        // shown" if the view were left without a live bitmap.
        assertShows(reader, "pages/101/3001_1.png");
    }

    @Test
    public void yichaChapterOpensWebReaderOnThatChapter() throws Exception {
        MainActivity activity = start();
        ListView chapters = episodeList(activity, "103", "易查漫画");
        // The label is read from child header-count + 1, the same row that tapRow(chapters, 1)
        // taps; this assumes the list is scrolled to its top so child index equals position.
        String chapter = ((TextView) chapters.getChildAt(chapters.getHeaderViewsCount() + 1).findViewById(R.id.name)).getText().toString();
        tapRow(chapters, 1);
        ReaderWebViewActivity web = open(activity, ReaderWebViewActivity.class);
        WebView page = (WebView) web.findViewById(R.id.activity_reader_webview_webview);
        assertTrue(((View) page.getParent()).getHeight() > 0); // not hidden under the title bar

        // The "\A" delimiter makes the whole stream one token, so next() returns the entire page
        // that the WebView was last told to load.
        Scanner html = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A");
        // The page title must name the chapter read from the tapped row, which ties the loaded
        // page to that row and not merely to the comic.
        assertTrue(html.next().contains("<title>雨后的约定 " + chapter + "</title>"));
    }

    @Test
    public void archiveImportedThroughFileManagerOpensFromBookshelf() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "nornevo/我的漫画");
        // mkdirs returns true only if it created the folder, so this also checks the folder did
        // not exist before.
        assertTrue(folder.mkdirs());
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "第一卷.zip")));
        for (int i = 1; i <= 2; i++) {
            // Entries are named "01.png" and "02.png", taken in order from the first two page
            // images of episode 3001.
            zip.putNextEntry(new ZipEntry("0" + i + ".png"));
            zip.write(Files.readAllBytes(new File("stubs/data/images/pages/101/3001_" + i + ".png").toPath()));
        }
        zip.close();

        MainActivity activity = start();
        ((GridView) activity.findViewById(R.id.fragment_menu_gridView)).performItemClick(null, 1, 1); // 书架
        settle();
        activity.findViewById(R.id.btn_right_second).performClick(); // add
        FileManagerActivity files = open(activity, FileManagerActivity.class);
        ListView list = (ListView) files.findViewById(R.id.file_list);
        // A zero height would mean the file list is laid out but hidden.
        assertTrue(list.getHeight() > 0);
        tapFile(list, "我的漫画");
        tapFile(list, "第一卷.zip");
        // The archive tap both imports the file and starts the reader; the intent is only checked
        // here and not launched, and the next step reopens the comic from the bookshelf instead.
        assertEquals(Reader.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName()); // imported, then read

        // The bookshelf row carries the archive's name without its extension.
        row(activity, android.R.id.list, R.id.lbl_comic_name, "第一卷").performClick();
        // open() takes the main activity's next started intent; the one for the file manager was
        // already used at the add button, so this is the intent from the row click.
        assertShows(open(activity, Reader.class), "pages/101/3001_1.png");
    }

    @Test
    public void downloadedEpisodeIsListedAndOpens() throws Exception {
        // what a finished download leaves: the comic, its episode zipped with its pages, the task done
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The rows below are written straight through the DAOs before the main activity starts, so
        // the bookshelf reads them on its first load.
        Comic comic = new Comic();
        comic.comicId = "101";
        comic.name = "星火少年";
        MetaComicDao.saveComic(context, comic);
        DownloadEpisode episode = new DownloadEpisode();
        episode.episodeId = 3001;
        episode.episodeName = "第1话";
        episode.cartoonId = "101";
        episode.resId = 201;
        episode.pageCount = 2;
        episode.downloadStatus = DownloadEpisode.DownloadStatus.WAIT;
        episode.interrupt = DownloadEpisode.DownloadInterrupt.UN_INTERRUPT;
        // The same episode goes both into the episode table and into the download task table,
        // which is where the bookshelf lists downloads from.
        EpisodeTable.saveEpisodes(context, Collections.<Episode>singletonList(episode));
        DownloadTaskDao.saveEpisodes(context, Collections.singletonList(episode));
        // The path is the download directory followed by comic id and episode id; plain
        // concatenation is right only if getDownloadDirectory() already ends with a separator.
        File dir = new File(DownloadService.getDownloadDirectory() + "101/3001/");
        assertTrue(dir.mkdirs());
        for (int i = 1; i <= 2; i++) {
            // Each page is copied under the "[1][n.png].nornevo" naming that zipEpisode is given
            // to pack.
            Files.copy(new File("stubs/data/images/pages/101/3001_" + i + ".png").toPath(), new File(dir, "[1][" + i + ".png].nornevo").toPath());
        }
        // The episode's source becomes whatever path zipEpisode returns, and the reader opens the
        // episode from that path.
        EpisodeTable.updateEpisodeSource(context, FileUtil.zipEpisode(dir.getPath() + "/", episode), 3001);
        // The first page file is recorded separately, and the episode row's cover is later drawn
        // from it.
        EpisodeTable.updateEpisodeFirstPage(context, new File(dir, "[1][1.png].nornevo").getPath(), 3001);
        DownloadTaskDao.markEpisodeDone(context, 3001);

        MainActivity activity = start();
        ((GridView) activity.findViewById(R.id.fragment_menu_gridView)).performItemClick(null, 1, 1); // 书架
        settle();
        // The comic row is matched by name in the bookshelf's RecyclerView; a second settle lets
        // the episode list of the next screen load.
        row(activity, android.R.id.list, R.id.lbl_comic_name, "星火少年").performClick();
        settle();
        View row = row(activity, R.id.RecyclerView, R.id.lbl_ep_name, "第1话");
        assertNotNull(((ImageView) row.findViewById(R.id.img_ep_cover)).getDrawable()); // first page from disk
        row.performClick();
        assertShows(open(activity, Reader.class), "pages/101/3001_1.png");
    }

    private static MainActivity start() throws InterruptedException {
        // setup() runs create, start and resume; the settle lets the first network loads come back
        // before callers look up views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Opens the comic's details and, on its resources tab, the site's episode list. */
    private static ListView episodeList(MainActivity activity, String comicId, String site) throws InterruptedException {
        // openDetails comes from ApiTestSupport; the settle after it lets the details pager fill
        // its resources list.
        openDetails(activity, comicId);
        settle();
        ListView sites = (ListView) activity.findViewById(R.id.comic_details_pagers).findViewById(R.id.scroll);
        // The scan starts past the header rows and has no break, so every resource whose site name
        // matches gets clicked.
        for (int i = sites.getHeaderViewsCount(); i < sites.getAdapter().getCount(); i++) {
            if (site.equals(((Resource) sites.getAdapter().getItem(i)).siteName)) {
                sites.performItemClick(null, i, i);
            }
        }
        settle();
        // The episode list sits inside a pull-to-refresh wrapper; the returned inner ListView is
        // what callers tap.
        return ((PullToRefreshListView) activity.findViewById(R.id.ep_list)).getRefreshableView();
    }

    /** Taps the list's row-th item row (header rows come first). */
    private static void tapRow(ListView list, int row) {
        // Headers shift adapter positions: with one header, row 0 is position 1 and, when the list
        // starts at its top, child 1; a row that is scrolled out of view yields a null child view.
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    private static void tapFile(ListView list, String name) throws InterruptedException {
        // Adapter positions are used with no header offset, and the first matching name wins; each
        // tap settles so a folder's contents are listed before the next lookup.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileItem) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    /** The row of a list (in activity) whose text view textId shows text. */
    private static View row(Activity activity, int listId, int textId, String text) {
        // Only attached children are searched, so a row outside the visible area is reported as
        // missing; rows without the given text view are skipped.
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        // getNextStartedActivity() removes the intent it returns, so each call uses up one launch;
        // its class is checked before the activity is built from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The reader's current page shows this page image of the data set (decoded as RGB_565 or not). */
    private static void assertShows(Reader reader, String page) {
        // The comparison checks width and then one pixel at (1,1), channel by channel.
        Bitmap shown = shownPage(reader);
        Bitmap expected = BitmapFactory.decodeFile("stubs/data/images/" + page);
        assertNotNull("no page shown", shown);
        assertEquals(expected.getWidth(), shown.getWidth());
        // Shifts 0, 8 and 16 select blue, green and red of the ARGB int, and alpha is not
        // compared; the tolerance of 8 covers RGB_565 rounding, where red keeps five bits and can
        // differ by up to 7.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected.getPixel(1, 1) >> shift & 0xff, shown.getPixel(1, 1) >> shift & 0xff, 8);
        }
    }

    private static Bitmap shownPage(Reader reader) {
        // The pager tags each page view with tagPrefix plus its position, so this finds the view
        // for the current item.
        return bitmapIn(reader.pager.findViewWithTag(reader.pager.tagPrefix + reader.pager.getCurrentItem()));
    }

    private static Bitmap bitmapIn(View view) {
        // A recycled bitmap counts as no bitmap, so a page whose image was released reads as not
        // shown.
        if (view instanceof PhotoView && ((PhotoView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((PhotoView) view).getDrawable()).getBitmap();
            return bitmap.isRecycled() ? null : bitmap;
        }
        // The search goes depth-first through child views and returns the first live bitmap it
        // finds; a view that is not a group ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap bitmap = bitmapIn(((ViewGroup) view).getChildAt(i));
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    /** Lets the main looper run (timers included) while the stub server answers. */
    private static void settle() throws InterruptedException {
        // Each of the 20 rounds moves the looper clock ahead 100 ms, 2 s of timers in all, and
        // sleeps 40 ms of real time, about 0.8 s in all, so work on other threads such as network
        // replies can post back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }
}

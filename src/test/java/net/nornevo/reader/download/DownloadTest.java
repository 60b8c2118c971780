/*
 * Runs the download flow end to end under Robolectric. Setup gives a fresh database, a connected
 * Wi-Fi network and a temporary download folder before MainActivity starts. chooseAndDownload
 * walks from comic 103's details to its episode list, ticks episodes by name and confirms. One
 * test runs the DownloadService the app asked for and compares each zip with the page files under
 * stubs/data; the other toggles the task from the download tab. The wait loops sleep and drain the
 * main looper, because results come from other threads and posted main-thread work.
 */
package net.nornevo.reader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.AppSettings;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;


/**
 * Downloads on Wi-Fi: episodes chosen in the episode list are queued, DownloadService fetches and
 * zips them, and the unfinished-download page pauses and resumes a task.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ApiTestSupport {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so zips from one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private MainActivity activity;

    @Before
    public void onWifiWithADownloadDir() throws Exception {
        // Called before the activity is built, so every screen starts from the database state that
        // ApiTestSupport sets up.
        freshDatabase();
        ctx = RuntimeEnvironment.getApplication();
        // Makes the active network a connected TYPE_WIFI one, which is the Wi-Fi case these tests
        // cover.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Set before MainActivity is built, so anything that reads the download folder during
        // setup already sees the temporary one.
        AppSettings.getInstance().setDownloadDir(tmp.getRoot().getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup, so the drawer and home page exist before
        // a test starts clicking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenEpisodesAreZippedWithTheServersPages() throws Exception {
        chooseAndDownload("第1话", "第2话");
        // Robolectric records the start request instead of running the service, so the test takes
        // that intent and starts DownloadService with it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Polls at most 400 times with a 50 ms sleep (about 20 s) until episode 3011 reports DONE.
        // Draining the looper each round lets callbacks posted to the main thread run.
        for (int i = 0; i < 400 && DownloadTaskDao.getDownStatus(ctx, 3011) != DownloadStatus.DONE.getValue(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 3010 and 3011 are the episode ids the checks expect for the two episodes chosen by name.
        for (int episodeId : new int[]{3010, 3011}) {
            assertEquals(DownloadStatus.DONE.getValue(), DownloadTaskDao.getDownStatus(ctx, episodeId));
            // The source stored for the episode is opened as a zip file, so it must be the path of
            // the finished archive.
            ZipFile zip = new ZipFile(EpisodeTable.getEpisodeSource(ctx, episodeId));
            for (ZipEntry entry : Collections.list((Enumeration<ZipEntry>) zip.entries())) {
                // Entry names have the form [n][page.png].nornevo, and the regex keeps the page
                // number: [7][2.png].nornevo gives 2, which selects the served file
                // 103/<episodeId>_2.png. A name of any other form stays unchanged, and parseInt
                // then throws and fails the test.
                int page = Integer.parseInt(entry.getName().replaceAll("^\\[\\d+\\]\\[(\\d+)\\.png\\]\\.nornevo$", "$1"));
                byte[] served = Files.readAllBytes(new File("stubs/data/images/pages/103/" + episodeId + "_" + page + ".png").toPath());
                // The entry name is the failure message, so a mismatch shows which page differs
                // byte for byte.
                assertArrayEquals(entry.getName(), served, IOUtils.toByteArray(zip.getInputStream(entry)));
            }
            // Besides matching bytes, each archive must hold exactly three entries, with no extra
            // files.
            assertEquals(3, zip.size());
            zip.close();
        }
        // Destroys the service so its work stops before the next test starts.
        service.destroy();
    }

    @Test
    public void pauseAndResumeChangeTheTaskState() throws Exception {
        chooseAndDownload("第1话");
        GridView drawer = (GridView) activity.findViewById(R.id.fragment_menu_gridView);
        drawer.performItemClick(null, 4, 4); // the downloads tab
        RecyclerView comics = (RecyclerView) activity.findViewById(R.id.RecyclerView);
        // The comic cards load after the tab opens, so this waits up to 100 × 20 ms for the first
        // one to appear.
        for (int i = 0; i < 100 && comics.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Opens the page for the comic whose episode was just queued, which lists that episode's
        // task.
        comics.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Waits until the task list has at least one row.
        waitFor(list, 0);

        // The first tap should move the task to STOP. The second should move it back to WAIT,
        // meaning queued again rather than downloading at once.
        list.performItemClick(null, 0, 0);
        waitForStatus(list, 3010, DownloadStatus.STOP);
        list.performItemClick(null, 0, 0);
        waitForStatus(list, 3010, DownloadStatus.WAIT);
    }

    private void chooseAndDownload(String... names) throws Exception {
        // openDetails comes from ApiTestSupport and shows comic 103's details page.
        openDetails(activity, "103");
        shadowOf(Looper.getMainLooper()).idle();
        ListView sites = (ListView) activity.findViewById(R.id.comic_details_pagers).findViewById(R.id.scroll);
        // Waits for more than one row, because row 0 is a spacer and the comic's only site is row
        // 1.
        waitFor(sites, 1);
        sites.performItemClick(null, 1, 1); // the spacer row, then the comic's one site
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ep_list)).getRefreshableView();
        // Adapter positions include the header rows, so a count above the header count means at
        // least one episode has loaded.
        waitFor(list, list.getHeaderViewsCount());

        // Puts the episode list into selection mode, so the row clicks below select episodes
        // instead of opening them.
        activity.findViewById(R.id.btn_download).performClick();
        for (String name : names) {
            // The scan starts after the headers because getItem counts them too. Every row with a
            // matching name is clicked, and a name with no match selects nothing.
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
                if (name.equals(((Episode) list.getAdapter().getItem(i)).episodeName)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // Confirms the selection, which queues the tasks and asks for DownloadService.
        activity.findViewById(R.id.btn_download_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the row to show the status, as the page reads it back from the database. */
    private void waitForStatus(ListView list, int episodeId, DownloadStatus status) throws InterruptedException {
        // Polls the model behind row 0, not the drawn text, for up to 100 × 20 ms. The assertion
        // then reads the database, so a row that only shows the status on screen is not enough to
        // pass.
        for (int i = 0; i < 100 && ((DownloadEpisode) list.getAdapter().getItem(0)).downloadStatus != status; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status.getValue(), DownloadTaskDao.getDownStatus(ctx, episodeId));
    }

    private static void waitFor(ListView list, int rows) throws InterruptedException {
        // Waits until an adapter is set and its count is above rows, or gives up after 100 × 50
        // ms. It never fails by itself, so a timeout shows up in the caller's next step.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() <= rows); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

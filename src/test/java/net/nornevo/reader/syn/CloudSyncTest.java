package net.nornevo.reader.syn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.database.DatabaseHelper;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cloud sync as the alarm runs it (SynchrodataService): favorites and a history entry made on one
 * device reach the server and leave no dirty rows, a favorite deleted there after the sync stays
 * deleted, and a fresh database gets back what is left.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends ApiTestSupport {

    @Test
    public void favoritesAndHistoryGoUpAndComeBackAndADeleteFollows() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity activity = startSignedIn();
        favoriteOnDetails(activity, "101");
        OnlineComic deleted = favoriteOnDetails(activity, "103");
        activity.addPage(PageType.SEARCH.getCode(), new Bundle()); // leaving the details records the history
        shadowOf(Looper.getMainLooper()).idle();
        sync();
        assertNull("favorites left dirty", FavoriteDb.getDirtyFavorites(ctx));
        assertEquals("history left dirty", 0, HistoryBookDao.findDirtyComics(ctx).size());

        // deletes as the favorites and history pages make them
        FavoriteDb.markDeleted(ctx, Arrays.<TimeStampComp>asList(deleted));
        HistoryBookDao.markDeleted(ctx, HistoryBookDao.findByBookId(ctx, "101"));
        sync();
        assertEquals(0, FavoriteDb.getStoreFlag(ctx, "103"));

        startSignedIn();
        sync();
        assertEquals(1, FavoriteDb.getStoreFlag(ctx, "101"));
        assertEquals(-1, FavoriteDb.getStoreFlag(ctx, "103"));
        assertNotNull(HistoryBookDao.findByBookId(ctx, "103"));
        assertNull(HistoryBookDao.findByBookId(ctx, "101"));
    }

    /** The app's start, signed in, on a new database (as on another device). */
    private static MainActivity startSignedIn() throws Exception {
        freshDatabase();
        RuntimeEnvironment.getApplication().deleteDatabase(DatabaseHelper.DATABASE_NAME);
        signIn("leo@reader.example", "leo123456");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static OnlineComic favoriteOnDetails(MainActivity activity, String comicId) throws Exception {
        OnlineComic comic = openDetails(activity, comicId);
        settle();
        activity.findViewById(R.id.btn_add_favorite).performClick();
        settle();
        return comic;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs SynchrodataService and waits until the two syncs it starts have finished. */
    private static void sync() throws Exception {
        TimeUtils.syncServerTime(null); // Robolectric's clock stands still: the app's server-time sync catches up
        settle();
        List<AbstractSync<?>> runs = new ArrayList<AbstractSync<?>>(FavoriteSync2.dispatchPending());
        runs.addAll(HistorySync2.dispatchPending());
        List<AbstractSync<?>> earlier = new ArrayList<AbstractSync<?>>(runs);
        Robolectric.buildService(SynchrodataService.class).create().startCommand(0, 1);
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            runs.clear();
            runs.addAll(FavoriteSync2.dispatchPending());
            runs.addAll(HistorySync2.dispatchPending());
            if (runs.size() == 2 && !earlier.contains(runs.get(0)) && !earlier.contains(runs.get(1))
                    && runs.get(0).getState() == AbstractSync.SyncState.Finished
                    && runs.get(1).getState() == AbstractSync.SyncState.Finished) {
                return;
            }
        }
        throw new AssertionError("sync did not finish: " + runs);
    }
}

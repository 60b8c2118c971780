/*
 * Pushes a favorite through FavoriteSync and pulls it back, and reads the server clock through
 * RecordSyncClient, checking the shape of each answer.
 */
package net.nornevo.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import java.util.Collections;

import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.model.FavoriteComicSyn;
import net.nornevo.reader.syn.FavoriteSync;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud sync requests as FavoriteSync2 and TimeUtils send them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSyncClientTest extends ApiTestSupport {

    @Test
    public void favoritePushedThenPulledBack() throws Exception {
        signIn("leo@reader.example", "leo123456");
        // Signed in beforehand, so the sync requests run after the account and token are saved.
        FavoriteSync sync = new FavoriteSync(RecordSyncClient.SyncType.Synchrodata_favoritebook);

        FavoriteComicSyn favorite = new FavoriteComicSyn();
        favorite.comicId = "103";
        favorite.clientDtCreated = DateTime.now();
        favorite.timestamp = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");
        Answer push = new Answer();
        sync.insertBatch(Collections.singletonList(favorite), DateTime.now(), push);
        // The results field holds a JSON array as a string, so it is read with optString and
        // parsed again.
        JSONArray results = new JSONArray(push.json().optString("results"));
        assertEquals(1, results.length());

        Answer pull = new Answer();
        // The bound is a minute ahead, so the favorite just pushed falls before it.
        sync.syncFromServer(true, 1, null, DateTime.now().plusMinutes(1), pull);
        JSONArray pulled = pull.json().optJSONArray("result");
        assertEquals("103", FavoriteComicSyn.fromJson(pulled.optJSONObject(0)).comicId);
    }

    @Test
    public void serverClockCarriesXTime() throws Exception {
        // The URL TimeUtils.syncServerTime builds.
        Answer utc = new Answer();
        RecordSyncClient.sendRequest(Request.Method.GET, ApiConfig.HOST + ApiConfig.API_PATH + "/utc/", null, utc, null);
        String time = utc.json().optString("X-Time");
        // Expects a date, a space, a time and a fraction of at least three digits.
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3,}"));
    }
}

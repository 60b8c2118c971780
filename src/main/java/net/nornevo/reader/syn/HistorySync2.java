/*
 * Adapts the generic sync cycle to reading history. It parses HistoryComic items from JSON, and
 * HistoryBookDao looks up, saves and updates the local rows. It applies server ids from insert,
 * delete and update responses and clears dirty marks once items are synced. Sync time points are
 * kept in UserSynDao under the History type. prepare sets a conflict flag in app preferences and
 * starts the history sync manager, and clearPending clears that flag. initialize must run before
 * getApi returns a client.
 */
package net.nornevo.reader.syn;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.RecordSyncClient;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.UserSynDao;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.HistorySyncManager;
import net.nornevo.reader.utils.Logger2;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorySync2 extends AbstractSync<HistoryComic> {

    /**
     * Preference key set to true by prepare and reset to false by clearPending.
     */
    public static final String HISTORY_CONFLICT_FLAG = "Historybook_conflict_flag";
    public static final String HISTORY_LAST_T1 = "historyBook_lastT1";
    public static final String HISTORY_LAST_T2 = "historyBook_lastT2";
    /**
     * Created by initialize and returned by getApi; it is null before initialize runs.
     */
    private HistorySync syncTask;
    /**
     * Every instance ever constructed is appended here, and dispatchPending exposes the same list.
     */
    private static List<HistorySync2> instances;

    static {
        instances = new ArrayList<HistorySync2>();
    }

    public HistorySync2(boolean isSingleExecute, Context _c) {
        super(isSingleExecute,_c);
        instances.add(this);
    }

    public static List<HistorySync2> dispatchPending() {
        return instances;
    }

    /**
     * Returns a record for the current user id and the History type, carrying the given sync time.
     */
    public static UserSyn newUserSyn(Context c, DateTime t2) {
        UserSyn userSyn = new UserSyn();
        userSyn.comicId = AccountUtils.getUserIdString();
        userSyn.synType = UserSyn.SynType.History;
        userSyn.synTime = t2;
        return userSyn;
    }

    @Override
    protected HistoryComic parseItem(JSONObject object) {
        return HistoryComic.fromJson(object);
    }

    @Override
    protected void resetState() {
        Logger2.e("new HistoryBook Syn Cycle", "***********************************************************************************************");
        // Uses false here, where prepare passes true to the same manager.
        HistorySyncManager.startHistorySync(false, context);
    }

    @Override
    protected boolean isMarkedDeleted(HistoryComic object) {
        // Only a value of exactly 1 marks a deleted item.
        return object.isDeleted == 1;
    }

    @Override
    protected boolean isConflicting(HistoryComic object) {
        // Unlike the favorite flow, a conflict here is signalled by isDirty equal to 1.
        return object.isDirty == 1;
    }

    @Override
    protected int getDirtyFlag(HistoryComic object) {
        return object.serverId;
    }

    @Override
    protected HistoryComic findRemoteItem(Context c, HistoryComic object) {
        // The local lookup goes through findUpdatedTime, while findLocal matches by server id.
        return HistoryBookDao.findUpdatedTime(c, object);
    }

    @Override
    protected HistoryComic findLocal(Context c, HistoryComic object) {
        return HistoryBookDao.findByServerId(c, object);
    }

    @Override
    protected void insertLocal(Context c, HistoryComic object) {
        HistoryBookDao.saveComic(c, object);
    }

    @Override
    protected void updateLocal(Context c, HistoryComic object) {
        HistoryBookDao.syncFromServer(c, object);
    }

    @Override
    protected boolean resolveConflict(Context c, HistoryComic newObj, HistoryComic srcObj) {
        // Deletions and items without a client update time always count as newer. Otherwise the
        // incoming item counts as newer unless the local item's time is after its own.
        if (newObj.isDeleted == 1 || newObj.clientDtUpdated == null) {
            return true;
        }
        // Example: local 09:30 and incoming 09:00 makes isAfter true, so the method returns false.
        // Equal times return true, so the incoming item wins ties.
        return !srcObj.clientDtUpdated.isAfter(newObj.clientDtUpdated);
    }

    @Override
    protected List<HistoryComic> loadLocalItems(Context c) {
        // Only comics that the DAO finds dirty are loaded for upload.
        return HistoryBookDao.findDirtyComics(c);
    }

    @Override
    protected void handleDeleteResult(JSONObject response) {
        // A missing or malformed "results" field makes the JSONArray constructor throw. The
        // exception is printed and results stays null, so no ids are written.
        String resultsJson = response.optString("results");
        JSONArray results = null;
        try {
            results = new JSONArray(resultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (results != null) {
            HistoryBookDao.updateServerIds(context, results, OperationType.Delete);
        }
    }

    @Override
    protected void handleUploadResult(JSONObject response) {
        String resultsJson = response.optString("results");
        JSONArray results = null;
        try {
            results = new JSONArray(resultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (results != null) {
            HistoryBookDao.updateServerIds(context, results, OperationType.Insert);
            // The pushed items take the same ids, so applyItems finds their rows by server_id.
            for (int i = 0; i < results.length(); i++) {
                // For each result, every item in newItems is checked. Each result must carry a
                // nested "comic" object holding comic_id, and that result's own "id" becomes the
                // matching item's serverId.
                for (HistoryComic item : newItems) {
                    if (item.comicId.equals(results.optJSONObject(i).optJSONObject("comic").optString("comic_id"))) {
                        item.serverId = results.optJSONObject(i).optInt("id");
                    }
                }
            }
        }
    }

    @Override
    protected void handleUpdateResult(JSONObject response) {
        if (response != null) {
            // Puts the lone response at index 0 so the batch id-update path can be reused for an
            // update.
            JSONArray objs = new JSONArray();
            try {
                objs.put(0, response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HistoryBookDao.updateServerIds(context, objs, OperationType.Update);
        }
    }

    @Override
    protected void clearPending() {
        ComicKongApp.getInstance().putBoolean2(HISTORY_CONFLICT_FLAG, false);
    }

    @Override
    protected void applyItems(List<HistoryComic> objects) {
        // Marks the whole list as synced in one DAO call; markSynced below handles a single item.
        HistoryBookDao.markSynced(context, objects);
    }

    @Override
    protected void markSynced(HistoryComic historyComic) {
        HistoryBookDao.markSyncedOne(context, historyComic);
    }

    @Override
    protected void onBatchApplied() {
        // Sends a fixed action string so that any receiver registered for it can refresh its
        // history view.
        context.sendBroadcast(new Intent("net.nornevo.reader.ACTION_HISTORY_CHANGED"));
    }

    @Override
    protected void saveSyncPoints(String t1, String t2) {
        // The two time points are stored in comicName and comicCover under the user id and the
        // History type, the same type that getSyncTimes queries.
        UserSyn userSyn = new UserSyn();
        userSyn.comicId = AccountUtils.getUserIdString();
        userSyn.synType = UserSyn.SynType.History;
        userSyn.comicName = t1;
        userSyn.comicCover = t2;
        UserSynDao.updateLastTimes(context, userSyn);
    }

    @Override
    protected void saveLastSyncTime(DateTime t2) {
        UserSyn userSyn = newUserSyn(context, t2);
        UserSynDao.saveUserSyn(context, userSyn);
    }

    @Override
    public void prepare() {
        // Starts history sync in its true mode and raises the conflict flag until clearPending
        // runs.
        HistorySyncManager.startHistorySync(true, context);
        ComicKongApp.getInstance().putBoolean2(HISTORY_CONFLICT_FLAG, true);
    }

    @Override
    protected UserSyn.SynType getSynType() {
        return UserSyn.SynType.History;
    }

    @Override
    protected String[] getSyncTimes() {
        return UserSynDao.getLastTimes(context, UserSyn.SynType.History.getType());
    }

    @Override
    protected void initialize() {
        // Binds the client to the history-book sync type.
        syncTask = new HistorySync(RecordSyncClient.SyncType.Synchrodata_historybook);
    }

    @Override
    public RecordSyncClient<HistoryComic> getApi() {
        return syncTask;
    }
}

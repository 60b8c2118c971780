/*
 * Adapts the generic sync cycle to favorite comics. It parses server items from JSON, and it reads
 * and writes local rows through FavoriteDb. It checks deleted and conflict flags, and it copies
 * server ids from insert, delete and update responses back into the database. Sync time points are
 * kept in UserSynDao under the Favorite sync type. prepare raises a conflict flag in app
 * preferences and starts the favorite sync manager, and clearPending lowers that flag. initialize
 * must run before getApi, because syncTask is null until then.
 */
package net.nornevo.reader.syn;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.RecordSyncClient;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.database.UserSynDao;
import net.nornevo.reader.main.favorite.FavoriteFragment;
import net.nornevo.reader.model.FavoriteComicSyn;
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.FavoriteSyncManager;
import net.nornevo.reader.utils.Logger2;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSync2 extends AbstractSync<FavoriteComicSyn> {

    /**
     * Preference key that prepare sets to true and clearPending sets back to false.
     */
    public static final String FAVORITE_CONFLICT_FLAG = "Favoritebook_conflict_flag";
    public static final String FAVORITE_LAST_T1 = "favoriteBook_lastT1";
    public static final String FAVORITE_LAST_T2 = "favoriteBook_lastT2";
    /**
     * Client built by initialize and handed out by getApi.
     */
    private FavoriteSync syncTask;
    /**
     * Shared by every instance: each constructor appends itself here, and dispatchPending returns
     * this same list.
     */
    private static List<FavoriteSync2> instances;

    static{
        instances = new ArrayList<FavoriteSync2>();
    }

    public FavoriteSync2(boolean isSingleExcecute, Context _c) {
        super(isSingleExcecute,_c);
        instances.add(this);
    }

    public static List<FavoriteSync2> dispatchPending(){
        return instances;
    }

    /**
     * Builds a sync record for the current user id and the Favorite type, stamped with the given
     * time.
     */
    public static UserSyn newUserSyn(Context c, DateTime t2) {
        UserSyn userSyn = new UserSyn();
        userSyn.comicId = AccountUtils.getUserIdString();
        userSyn.synType = UserSyn.SynType.Favorite;
        userSyn.synTime = t2;
        return userSyn;
    }

    @Override
    protected void resetState() {
        Logger2.e("new FavoriteBook Syn Cycle", "***********************************************************************************************");
        // Passes false, the opposite of the true that prepare passes to the same manager.
        FavoriteSyncManager.startFavoriteSync(false, context);
    }

    @Override
    protected UserSyn.SynType getSynType() {
        return UserSyn.SynType.Favorite;
    }

    @Override
    protected String[] getSyncTimes() {
        return UserSynDao.getLastTimes(context, UserSyn.SynType.Favorite.getType());
    }

    @Override
    protected FavoriteComicSyn parseItem(JSONObject object) {
        return  FavoriteComicSyn.fromJson(object);
    }

    @Override
    protected boolean isMarkedDeleted(FavoriteComicSyn object) {
        // Only the value 1 counts as deleted; 0 or any other value means the item is present.
        return object.isDeleted == 1;
    }

    @Override
    protected boolean isConflicting(FavoriteComicSyn object) {
        // An item counts as conflicting only when its pendingFlag equals 1.
        return object.pendingFlag == 1;
    }

    @Override
    protected int getDirtyFlag(FavoriteComicSyn object) {
        return object.serverId;
    }

    @Override
    protected FavoriteComicSyn findRemoteItem(Context c, FavoriteComicSyn object) {
        // Matches by comic id, unlike findLocal, which matches by server id.
        return FavoriteDb.findByComicId(c, object.comicId);
    }

    @Override
    protected FavoriteComicSyn findLocal(Context c, FavoriteComicSyn object) {
        return FavoriteDb.findByServerId(c, object);
    }

    @Override
    protected void insertLocal(Context c, FavoriteComicSyn object) {
        FavoriteDb.upsert(c, object);
    }

    @Override
    protected void updateLocal(Context c, FavoriteComicSyn object) {
        FavoriteDb.updateDeletedState(c, object);
    }

    @Override
    protected boolean resolveConflict(Context c, FavoriteComicSyn newObj, FavoriteComicSyn srcObj) {
        // A deleted incoming item, or one without a client update time, always counts as newer.
        // Otherwise it counts as newer unless the local item's time is after its own.
        if (newObj.isDeleted == 1 || newObj.clientDtUpdated == null) {
            return true;
        }
        // Example: local 10:05 and incoming 10:00 gives isAfter true and a result of false. With
        // equal times isAfter is false, so a tie favors the incoming item.
        return !srcObj.clientDtUpdated.isAfter(newObj.clientDtUpdated);
    }

    @Override
    protected List<FavoriteComicSyn> loadLocalItems(Context c) {
        // Only favorites that FavoriteDb reports as dirty take part in the upload side of the
        // cycle.
        return FavoriteDb.getDirtyFavorites(c);
    }

    @Override
    protected void handleUploadResult(JSONObject response) {
        // If "results" is missing or is not a JSON array, parsing throws. The exception is only
        // printed and results stays null, so no ids are written.
        String resultsJson = response.optString("results");
        JSONArray results = null;
        try {
            results = new JSONArray(resultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (results != null) {
            FavoriteDb.updateServerIds(context, results, OperationType.Insert);
            // The pushed items take the same ids, so applyItems finds their rows by server_id.
            for (int i = 0; i < results.length(); i++) {
                // Each result is compared with every item in newItems. Example: result {comic_id
                // "7", id 42} sets serverId 42 on the item whose comicId is "7". If several
                // results match one item, the last match wins.
                for (FavoriteComicSyn item : newItems) {
                    // Each item's comicId must be non-null, because equals is called on it.
                    if (item.comicId.equals(results.optJSONObject(i).optString("comic_id"))) {
                        item.serverId = results.optJSONObject(i).optInt("id");
                    }
                }
            }
        }
    }

    @Override
    protected void handleDeleteResult(JSONObject response) {
        String resultsJson = response.optString("results");
        JSONArray results = null;
        try {
            results = new JSONArray(resultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (results != null) {
            // Delete responses go through the same id update as inserts, tagged with the Delete
            // operation.
            FavoriteDb.updateServerIds(context, results, OperationType.Delete);
        }
    }

    @Override
    protected void handleUpdateResult(JSONObject response) {
        if (response != null) {
            // Wraps the single response object in a one-element array so it can reuse the batch
            // updateServerIds path.
            JSONArray objs = new JSONArray();
            try {
                objs.put(0, response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FavoriteDb.updateServerIds(context, objs, OperationType.Update);
        }
    }

    @Override
    protected void clearPending() {
        ComicKongApp.getInstance().putBoolean2(FAVORITE_CONFLICT_FLAG, false);
    }

    @Override
    protected void applyItems(List<FavoriteComicSyn> objects) {
        // Clears dirty flags for the whole list, while markSynced below clears the flag for one
        // item.
        FavoriteDb.clearDirtyFlags(context, objects);
    }

    @Override
    protected void markSynced(FavoriteComicSyn favoriteComicSyn) {
        FavoriteDb.clearDirtyFlag(context, favoriteComicSyn);
    }

    @Override
    protected void onBatchApplied() {
        // Announces the change with the action constant defined by FavoriteFragment, so receivers
        // of that action can reload.
        context.sendBroadcast(new Intent(FavoriteFragment.ACTION_FAVORITE_CHANGED));
    }

    @Override
    protected void saveSyncPoints(String t1, String t2) {
        // Stores the two time points in the comicName and comicCover fields of a record keyed by
        // user id and the Favorite type. getSyncTimes reads the last times for that type.
        UserSyn userSyn = new UserSyn();
        userSyn.comicId = AccountUtils.getUserIdString();
        userSyn.synType = UserSyn.SynType.Favorite;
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
    protected void initialize() {
        // Binds the client to the favorite-book sync type.
        syncTask = new FavoriteSync(RecordSyncClient.SyncType.Synchrodata_favoritebook);
    }

    @Override
    public RecordSyncClient<FavoriteComicSyn> getApi() {
        return syncTask;
    }

    @Override
    public void prepare() {
        // Starts the manager in its true mode and keeps the conflict flag set until clearPending
        // resets it.
        FavoriteSyncManager.startFavoriteSync(true, context);
        ComicKongApp.getInstance().putBoolean2(FAVORITE_CONFLICT_FLAG, true);
    }
}

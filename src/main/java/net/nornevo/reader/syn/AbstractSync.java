/*
 * Runs one sync cycle for a record type between local storage and a server, in two phases. syncNow
 * reads the saved sync times and picks a full or incremental window ending at the current server
 * time. pullPage then fetches page after page and merges each remote item into local storage.
 * After the last page it saves the sync points, broadcasts an update and calls onSyncFinish. That
 * sorts local items into new, deleted and updated lists, and dispatchPending uploads them one
 * category at a time until all are empty. Subclasses supply storage, parsing and conflict rules
 * through the abstract hooks, and getApi supplies the server client.
 */
package net.nornevo.reader.syn;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.RecordSyncClient;
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.syn.callback.SyncCallback;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.TimeUtils;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractSync<A> implements SyncCallback {

    /**
     * Written from the calling thread, the background runnable and network callbacks. It reads
     * Finished only after the whole push phase ends without error.
     */
    protected SyncState state;

    /**
     * These three lists are rebuilt at the start of each push phase. They shrink as uploads
     * succeed, and dispatchPending ends the cycle once all three are empty.
     */
    protected List<A> newItems;
    protected List<A> deletedItems;
    protected List<A> updatedItems;

    protected Context context;

    /**
     * The pull window. endTime is also sent with every upload, and startTime stays null on a first
     * full pull of a fresh instance.
     */
    protected DateTime startTime;
    protected DateTime endTime;

    /**
     * Parsed from getSyncTimes; index 0 is the local time and index 1 the server time. A null
     * serverTimestamp forces a full pull.
     */
    protected DateTime localTimestamp;
    protected DateTime serverTimestamp;

    /**
     * Picks which saved timestamp starts an incremental pull. It is also exposed and changed
     * through the SyncCallback isSyncing and onSyncStateChanged methods.
     */
    protected boolean useLocal = false;
    /**
     * Checked at each step boundary: sync start, each page request, each page result, finish, and
     * each dispatch. A request already in flight is not cancelled; the flag takes effect at the
     * next check.
     */
    protected boolean stopped = false;

    public AbstractSync(boolean useLocal, Context context) {
        this.useLocal = useLocal;
        this.context = context;

        // initialize runs inside this constructor, so a subclass override runs before that
        // subclass's own field initializers and constructor body.
        initialize();

        state = SyncState.Created;
    }

    protected abstract void initialize();

    protected abstract String[] getSyncTimes();

    protected abstract A parseItem(JSONObject o);

    protected abstract List<A> loadLocalItems(Context context);

    protected abstract void saveSyncPoints(String startTime, String endTime);

    protected abstract void applyItems(List<A> items);

    protected abstract void saveLastSyncTime(DateTime endTime);

    protected abstract A findLocal(Context context, A item);

    protected abstract boolean resolveConflict(Context context, A remoteItem, A localItem);

    protected abstract boolean isMarkedDeleted(A item);

    protected abstract void insertLocal(Context context, A item);

    protected abstract void updateLocal(Context context, A item);

    protected abstract boolean isConflicting(A localItem);

    protected abstract A findRemoteItem(Context context, A localItem);

    protected abstract void onBatchApplied();

    protected abstract void clearPending();

    public abstract void prepare();

    protected abstract void resetState();

    protected abstract void markSynced(A localItem);

    protected abstract int getDirtyFlag(A item);

    protected abstract void handleUpdateResult(JSONObject o);

    protected abstract void handleUploadResult(JSONObject o);

    protected abstract void handleDeleteResult(JSONObject o);

    protected abstract UserSyn.SynType getSynType();

    public abstract RecordSyncClient<A> getApi();

    public SyncState getState() {
        return state;
    }

    public void stop() {
        this.stopped = true;
    }

    /**
     * A response without networkResponse, such as a connection failure, keeps code -1 and ends as
     * Error. Only HTTP 412 becomes Conflict. Either way the cycle stops here, because no further
     * request is issued.
     */
    protected void handleError(VolleyError error) {
        int code = -1;
        if (error.networkResponse != null) {
            code = error.networkResponse.statusCode;
        }

        // HTTP 412 marks a conflict with the server data
        if (code == 412) {
            state = SyncState.Conflict;
            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle *******412错误****" + getApi().getEntityName() + "*************error code************************");
            // Hands this object, as its SyncCallback, to the server-time sync after a conflict.
            TimeUtils.syncServerTime(this);
        } else {
            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle *******其它错误-" + code + "*********" + getApi().getEntityName() + "********error code *****" + code + "*******************");
            state = SyncState.Error;
        }
    }

    public void syncNow() {
        onSyncStart();
    }

    @Override
    public void onSyncStart() {

        if (stopped) {
            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle =============Stop===========" + getApi().getEntityName());
            state = SyncState.Stopped;
            return;
        }

        StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle start================================================================================");

        state = SyncState.Start;

        final String[] syncTimes = getSyncTimes();

        // If no times are saved, both timestamps are cleared. A string that fails to parse is
        // logged, and that timestamp keeps the value it held before.
        if (syncTimes == null) {
            this.serverTimestamp = null;
            this.localTimestamp = null;
        } else {

            try {
                if (syncTimes[0] != null) {
                    localTimestamp = new DateTime(syncTimes[0]);
                }

                if (syncTimes[1] != null) {
                    this.serverTimestamp = new DateTime(syncTimes[1]);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        final boolean full;

        // With no server timestamp the pull is full and startTime is left unchanged. Otherwise
        // useLocal chooses the local or the server timestamp as the window start.
        if (serverTimestamp == null) {

            //首次拉取
            full = true;

        } else {

            full = false;

            if (useLocal) {
                startTime = this.localTimestamp;
            } else {
                startTime = this.serverTimestamp;
            }
        }

        endTime = TimeUtils.getServerTime();

        StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle 起始时间    T1 = " + new DateTime(startTime) + ", T2 = " + new DateTime(endTime) + "******" + getApi().getEntityName());
        StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle 拉取数据**********<<<<" + getApi().getEntityName() + ">>>>***************************");

        // Paging always starts at page 1 and uses the same start and end times for every page of
        // this cycle.
        pullPage(full, 1, startTime, endTime);
    }

    private void pullPage(final Boolean full, final int page, final DateTime startTime, final DateTime endTime) {

        if (stopped) {
            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle =============Stop===========" + getApi().getEntityName());
            state = SyncState.Stopped;
            return;
        }

        StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle ----" + getApi().getEntityName() + " page=" + page);

        state = SyncState.Pulling;

        getApi().syncFromServer(full, page, startTime, endTime, new RecordSyncClient.SyncCallback() {
            @Override
            public void onSuccess(final JSONObject object) {

                // Merging runs off the network callback thread. Any later pullPage call, and
                // onSyncFinish, run from this background thread.
                ComicKongApp.getInstance().postToBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped) {
                            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle =============Stop===========" + getApi().getEntityName());
                            state = SyncState.Stopped;
                            return;
                        }

                        // Entries that are not objects, or that parseItem turns into null, are
                        // skipped without stopping the page.
                        List<A> remoteItems = new ArrayList<>();
                        JSONArray array = object.optJSONArray("result");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            if (o != null) {
                                A item = parseItem(o);
                                if (item != null) {
                                    remoteItems.add(item);
                                }
                            }
                        }

                        if (remoteItems.size() > 0) {
                            for (A remoteItem : remoteItems) {

                                // Merge rules: an item missing locally is inserted unless the
                                // server marks it deleted. A local item with no conflict is
                                // overwritten. A conflicting local item is overwritten only when
                                // resolveConflict returns true.
                                A localItem = findLocal(context, remoteItem);
                                if (localItem == null) {
                                    //仅保存更新-未被删除
                                    if (!isMarkedDeleted(remoteItem)) {
                                        insertLocal(context, remoteItem);
                                    }
                                } else {
                                    if (isConflicting(localItem)) {
                                        StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle 解决冲突**************" + getApi().getEntityName() + "**********************************");
                                        boolean resolve = resolveConflict(context, remoteItem, localItem);
                                        if (resolve) {
                                            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle 使用服务器数据**************" + getApi().getEntityName() + "**********************************");
                                            updateLocal(context, remoteItem);
                                        }
                                    } else {
                                        updateLocal(context, remoteItem);
                                    }
                                }
                            }

                            // Called once per page, and only when that page held at least one
                            // parsed item.
                            onBatchApplied();
                        }

                        // A missing page_count reads as 0, so the cycle ends after page 1. With a
                        // page_count of 3, pages 1, 2 and 3 are fetched and the cycle finishes
                        // after page 3.
                        int totalPage = object.optInt("page_count");
                        if (page >= totalPage) {

                            saveSyncPoints(startTime == null ? null : startTime.toString(), endTime != null ? endTime.toString() : null);

                            // The last sync time uses a fresh server time, not the endTime of the
                            // window.
                            saveLastSyncTime(TimeUtils.getServerTime());

                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("net.nornevo.reader.ACTION_USER_SYN_DATA_UPDATE"));

                            onSyncFinish();

                        } else {
                            pullPage(full, page + 1, startTime, endTime);
                        }
                    }
                });

            }

            @Override
            public void onError(VolleyError error) {
                handleError(error);
            }
        });
    }

    @Override
    public void onSyncFinish() {

        // Pending state is cleared before the stop check, so even a stopped cycle runs
        // clearPending.
        clearPending();

        if (stopped) {
            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle =============Stop===========" + getApi().getEntityName());
            state = SyncState.Stopped;
            return;
        }

        state = SyncState.Pushing;

        List<A> localItems = loadLocalItems(context);

        newItems = new ArrayList<>();
        deletedItems = new ArrayList<>();
        updatedItems = new ArrayList<>();

        // A dirty flag above 0 marks an item already known to the server: deleted ones go to
        // deletedItems and the rest to updatedItems. Any item with a flag of 0 or below is treated
        // as new.
        if (localItems != null && localItems.size() > 0) {
            for (A localItem : localItems) {
                int dirtyFlag = getDirtyFlag(localItem);
                if (dirtyFlag > 0) {
                    if (isMarkedDeleted(localItem)) {
                        deletedItems.add(localItem);
                    } else {
                        updatedItems.add(localItem);
                    }
                } else {
                    newItems.add(localItem);
                }
            }
        }

        dispatchPending();
    }

    /**
     * Sends one category per call, in a fixed order: new, then deleted, then updated. Each success
     * calls back here, so the order holds until every list is empty, and only then is the state
     * set to Finished.
     */
    private void dispatchPending() {

        if (stopped) {
            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle =============Stop===========" + getApi().getEntityName());
            state = SyncState.Stopped;
            return;
        }

        if (newItems.size() > 0) {

            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle 批量上传新增*******" + newItems.size() + "**********" + getApi().getEntityName() + "**********t2 = " + endTime + "********************");

            // All new items go up in one batch request.
            uploadNew();

        } else if (deletedItems.size() > 0) {

            StorageUtils.logDebug(getClass().getSimpleName() + "期批量上传删除*****" + deletedItems.size() + "**********" + getApi().getEntityName() + "*********t2 = " + endTime + "************************");

            // All deleted items go up in one batch request.
            deleteRemote();

        } else if (updatedItems.size() > 0) {

            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle 上传更新***********" + updatedItems.size() + "**********" + getApi().getEntityName() + "**********t2 = " + endTime + "*****************");

            // Updates go up one item per request. Three updated items take three requests in a
            // row.
            updateRemote();
        } else {

            state = SyncState.Finished;

            StorageUtils.logDebug(getClass().getSimpleName() + " syn recycle end================================================================================");
        }
    }

    private void uploadNew() {

        getApi().insertBatch(newItems, endTime, new RecordSyncClient.SyncCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                if (object != null) {
                    handleUploadResult(object);
                }

                // applyItems gets the list before it is cleared, so the subclass sees every item
                // that was just uploaded.
                applyItems(newItems);
                newItems.clear();

                dispatchPending();
            }

            @Override
            public void onError(VolleyError error) {
                handleError(error);
            }
        });
    }

    private void deleteRemote() {

        getApi().deleteBatch(deletedItems, endTime, new RecordSyncClient.SyncCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                if (object != null) {
                    handleDeleteResult(object);
                }

                applyItems(deletedItems);
                deletedItems.clear();

                dispatchPending();
            }

            @Override
            public void onError(VolleyError error) {
                handleError(error);
            }
        });
    }

    private void updateRemote() {

        getApi().update(updatedItems.get(0), endTime, new RecordSyncClient.SyncCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                if (object != null) {
                    handleUpdateResult(object);
                }

                // The head item is marked synced and removed only after its request succeeds. On
                // error it stays at index 0, and state becomes Conflict or Error.
                markSynced(updatedItems.get(0));
                updatedItems.remove(0);

                dispatchPending();
            }

            @Override
            public void onError(VolleyError error) {
                handleError(error);
            }
        });
    }

    @Override
    public boolean isSyncing() {
        // Reports the useLocal flag to the SyncCallback caller; onSyncStateChanged below sets it.
        return useLocal;
    }

    @Override
    public void onSyncStateChanged(boolean isSyncing) {
        this.useLocal = isSyncing;
    }

    /**
     * Cycle progress as seen through getState. Conflict, Error and Stopped end a cycle early.
     */
    public enum SyncState {

        /**
         * The state set by the constructor, before syncNow is first called.
         */
        Created,

        /**
         * 同步任务开始
         */
        Start,

        /**
         * 拉取服务器数据
         */
        Pulling,

        /**
         * 上传本地数据
         */
        Pushing,

        /**
         * 更新同步时间，没有错误发生
         */
        Finished,

        /**
         * 冲突错误
         */
        Conflict,

        /**
         * 其它错误
         */
        Error,

        /**
         * 已暂停
         */
        Stopped
    }

    public enum OperationType {
        Insert,
        Delete,
        Update
    }

    public interface Callback {
        void onComplete();
    }
}

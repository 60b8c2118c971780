/*
 * Listener notified when a sync starts, finishes or changes its running state, and queried for
 * whether it is syncing.
 */
package net.nornevo.reader.syn.callback;

public interface SyncCallback {

    public void onSyncStart();

    public void onSyncFinish();

    public void onSyncStateChanged(boolean running);

    public boolean isSyncing();

}

/*
 * Reloads the items off the main thread and repeats the reload whenever a matching broadcast
 * arrives. onCreate registers the receiver for the actions from getActions, and onDestroy
 * unregisters it under the same shouldRegisterReceiver check. loadData runs requestItems on the
 * app's executor. Then, on the main thread, it calls loadAd, notifies the adapter and reloads the
 * view if the activity is still present. Items are neither loaded on start nor restored, and a
 * pull refresh ends at once with a zero delay.
 */
package net.nornevo.reader.main.list.refresh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.main.list.ComicListFragment;

/**
 * List that loads its items in the background and reloads them
 * whenever one of the registered broadcast actions is received.
 */
public abstract class BaseSelectableList<E extends Serializable, VH extends ComicListFragment.ComicViewHolder>
        extends ComicListFragment<E, VH> {

    /**
     * Any matching broadcast triggers a full reload; the intent's contents are ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    public BaseSelectableList() {
        listType = ListType.List;
    }

    @Override
    protected List<E> loadItems() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This must give the same answer as in onCreate, since unregistering a receiver that was
        // never registered throws.
        if (shouldRegisterReceiver()) {
            mainActivity.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (shouldRegisterReceiver()) {
            IntentFilter intentFilter = new IntentFilter();

            List<String> actions = getActions();
            // Registering with no actions fails fast instead of leaving a receiver that never
            // fires.
            if (actions == null || actions.isEmpty()) {
                throw new IllegalArgumentException("actions can not be empty!");
            }
            for (String action : actions) {
                intentFilter.addAction(action);
            }
            mainActivity.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected boolean shouldRestoreItems() {
        return false;
    }

    protected boolean shouldRegisterReceiver() {
        return true;
    }

    /**
     * may override
     */
    protected List<String> getActions() {
        return null;
    }

    @Override
    protected void autoRefresh() {
        //stop refreshing
        finishRefresh();
    }

    @Override
    protected void finishRefresh() {
        refreshDelay = 0;
        super.finishRefresh();
    }

    @Override
    protected boolean shouldLoadOnStart() {
        return false;
    }

    @Override
    protected void loadData() {
        //异步加载数据
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadItemsIfAdded();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The fragment may have detached while loading, so the view is touched only while
                // an activity is present.
                if (hasActivity()) {
                    loadAd();
                    notifyAdapterChanged();
                    reloadData();
                }
            }
        }.executeOnExecutor(ComicKongApp.getInstance().getExecutorService());
    }

    protected void loadAd() {
        //override me
    }

    /**
     * synchronized stops overlapping reloads from running requestItems on this fragment at the
     * same time, and isAdded skips the work once it has detached.
     */
    protected synchronized void loadItemsIfAdded() {
        if (isAdded()) {
            requestItems();
        }
    }

    protected abstract void requestItems();
}

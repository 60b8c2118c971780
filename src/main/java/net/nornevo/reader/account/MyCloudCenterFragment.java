/*
 * Displays cloud sync status: the number of unsynced history entries, the number of favorites and
 * the last sync time. It also lets the user start a sync. The values are read when the view is
 * built and again whenever a local broadcast with the user sync data update action arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package net.nornevo.reader.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.UserSynDao;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.utils.SyncScheduler;

/**
 * 我的云同步管理
 */
public class MyCloudCenterFragment extends SavedFragment {
    private TextView historySyncNum;
    private TextView favoriteSyncNum;
    private TextView lastSyncTime;
    private Button syncButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.mycloud_center, container, false);
        bindViews(view);

        // Fills the counters from the local databases before the view is returned.
        refreshSyncInfo();
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clicksyncButton");
                // The tap is logged as an analytics event first, and the sync runs only when a
                // user is logged in. The counters are not changed here; they change when the
                // update broadcast arrives.
                SyncScheduler.runSyncIfLoggedIn();
            }
        });

        return view;
    }

    private void bindViews(View view) {
        historySyncNum = (TextView) view.findViewById(R.id.my_history_syn_num);
        favoriteSyncNum = (TextView) view.findViewById(R.id.my_favorite_syn_num);
        lastSyncTime = (TextView) view.findViewById(R.id.my_last_syn_time);
        syncButton = (Button) view.findViewById(R.id.start_syn);
    }

    private void refreshSyncInfo() {
        // Each value is read from its database on the calling thread. The counts are turned into
        // strings because setText with an int would be taken as a resource id.
        historySyncNum.setText(String.valueOf(HistoryBookDao.reportUnsyncedCount(mainActivity)));
        favoriteSyncNum.setText(String.valueOf(FavoriteDb.countFavorites(mainActivity)));
        lastSyncTime.setText(UserSynDao.getLatestSynTime(mainActivity));
    }

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(R.string.my_could_sync);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already limits delivery to this
            // one action.
            if (intent.getAction().equals("net.nornevo.reader.ACTION_USER_SYN_DATA_UPDATE")) {
                refreshSyncInfo();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_USER_SYN_DATA_UPDATE");
        // The application context's LocalBroadcastManager is used for both registering and
        // unregistering, so the two calls reach the same manager.
        LocalBroadcastManager.getInstance(ComicKongApp.getInstance()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy pairs with the registration in onCreate; without it
        // the manager would keep holding this fragment's receiver.
        LocalBroadcastManager.getInstance(ComicKongApp.getInstance()).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}

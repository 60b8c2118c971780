/*
 * Turns three broadcasts into starting or stopping DownloadService: a connectivity change, a
 * change to the cellular-download setting, and a request to add a download. Each path reads the
 * current network type first. Stopping marks the active episodes stopped through DownloadTaskDao
 * before calling stopService. Any path that sets startdown ends in one startService call.
 */
package net.nornevo.reader.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NetworkUtils;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.logDebug("DownloadReceiver", "======" + action);
        boolean startdown = false;
        int networkType = NetworkUtils.getNetworkState(context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // A network type other than 1 starts downloads only when the cellular setting allows
            // it and a network is available; otherwise active episodes are stopped.
            if (1 != networkType) {
                AppSettings appSettings = AppSettings.getInstance();
                if (!(appSettings.isAllowCellnetDownload() && NetworkUtils.isNetworkAvailable(context))) {
                    // 没网络，停止下载
                    DownloadTaskDao.stopAllActiveEpisodes(context);
                    Intent stopIntent = new Intent(context, DownloadService.class);
                    context.stopService(stopIntent);
                } else {
                    startdown = true;
                }
            } else {
                // 有网络，继续下载
                startdown = true;
            }
        } else if ("net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED".equals(action)) {
            boolean allowCellnetDownload = intent.getBooleanExtra("AllowCellnetDownload", false);
            // A setting change can only stop downloads, and turning it on starts nothing here. A
            // missing extra counts as off.
            if (!allowCellnetDownload && 1 != networkType) {
                // 3g下载功能关闭，停止下载
                DownloadTaskDao.stopAllActiveEpisodes(context);
                Intent stopIntent = new Intent(context, DownloadService.class);
                context.stopService(stopIntent);
            }
        } else if ("net.nornevo.reader.ACTION_ADD_DOWNLOAD".equals(action)) {
            startdown = true;
        }

        if (startdown) {
            // 开启下载
            Intent startInetnt = new Intent(context, DownloadService.class);
            // Starting an IntentService that is already running queues another intent instead of
            // creating a new service.
            context.startService(startInetnt);
        }
    }
}

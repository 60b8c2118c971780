/*
 * Starts, stops and schedules the history and favorite syncs. runSyncIfLoggedIn restarts both
 * syncs with conflict flags read from app preferences. scheduleRepeatingSync sets an alarm that
 * launches SynchrodataService, and cancelScheduledSync stops running syncs and removes that alarm.
 * Every method locks the class, so starts and stops do not interleave.
 */
package net.nornevo.reader.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.syn.SynchrodataService;

/**
 * ***************************************
 * the purpose of this class is to deal with The synchronization logic
 * ***************************************
 */
public class SyncScheduler {
    /**
     * The first alarm fires 10 s after scheduling and later ones every 5 minutes (300,000 ms).
     */
    private static final int INITIAL_DELAY_MS = 10 * 1000;

    private static final int SYNC_INTERVAL_MS = 1000 * 60 * 5;

    private SyncScheduler() {

    }

    public static synchronized void runSyncIfLoggedIn() {
        ComicKongApp comicKongApp = ComicKongApp.getInstance();

        if (AccountUtils.isLoggedIn()) {
            // Stops both kinds up front, so no favorites run is still going while the history sync
            // starts.
            stopAllSync();
            // Each conflict flag defaults to false when it was never stored.
            HistorySyncManager.startHistorySync(comicKongApp.getBoolean2("Historybook_conflict_flag",
                    false), comicKongApp);
            FavoriteSyncManager.startFavoriteSync(comicKongApp.getBoolean2("Favoritebook_conflict_flag",
                    false), comicKongApp);
        }
    }

    public static synchronized void stopAllSync() {
        HistorySyncManager.stopAllHistorySync();
        FavoriteSyncManager.stopAllFavoriteSync();
    }

    public static synchronized void scheduleRepeatingSync() {
        ComicKongApp comicKongApp = ComicKongApp.getInstance();
        Intent intent = new Intent(comicKongApp, SynchrodataService.class);
        // The same context, request code 0 and an equal intent yield the same PendingIntent.
        // Rescheduling therefore replaces the earlier alarm, and cancelScheduledSync finds it.
        PendingIntent operation = PendingIntent.getService(comicKongApp, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) comicKongApp.getSystemService(
                Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + INITIAL_DELAY_MS, SYNC_INTERVAL_MS, operation);
    }

    public static synchronized void cancelScheduledSync() {
        ComicKongApp comicKongApp = ComicKongApp.getInstance();

        stopAllSync();

        Intent intent = new Intent(comicKongApp, SynchrodataService.class);
        PendingIntent operation = PendingIntent.getService(comicKongApp, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) comicKongApp.getSystemService(
                Context.ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.cancel(operation);
        }
    }
}

package net.nornevo.reader.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * A helper class to schedule alarms.
 */
public class AlarmHelper {
    /**
     * Starts the given service with the given action every {@code seconds} seconds.
     */
    public static void startRepeating(Context context, int seconds,
                                      Class<?> cls, String intentAction) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, cls);
        i.setAction(intentAction);
        // PendingIntents match on component and action, not extras, so a second call with the same
        // service and action replaces the existing alarm.
        PendingIntent operation = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME does not wake the device, and the first run is due immediately. seconds
        // * 1000 overflows int above 2147483 seconds.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock
                        .elapsedRealtime(), seconds * 1000,
                operation);
    }

    /**
     * Cancels the alarm scheduled for the given service and action.
     */
    public static void cancel(Context context, Class<?> cls, String intentAction) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, cls);
        i.setAction(intentAction);
        // This must build the same component and action as startRepeating, so the PendingIntent
        // matches and cancel finds the alarm.
        PendingIntent operation = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(operation);
    }

}

/*
 * Starts a history sync for a signed-in user after stopping every run that
 * HistorySync2.dispatchPending() still holds. Both methods lock the class, so a start cannot
 * interleave with a stop.
 */
package net.nornevo.reader.utils;

import android.content.Context;

import java.util.Iterator;

import net.nornevo.reader.syn.HistorySync2;

public class HistorySyncManager {
    private HistorySyncManager(){

    }

    public static synchronized void startHistorySync(boolean isConflict, Context context) {
        if (AccountUtils.isLoggedIn()) {
            stopAllHistorySync();
            HistorySync2 historySync2 = new HistorySync2(isConflict, context);
            historySync2.syncNow();
        }
    }

    public static synchronized void stopAllHistorySync() {
        Iterator<HistorySync2> iterator = HistorySync2.dispatchPending().iterator();

        HistorySync2 historySync2 = null;

        while (iterator.hasNext()) {
            historySync2 = iterator.next();
            if (null != historySync2) {
                historySync2.stop();
                Logger2.e("set stop flag", "SynHistoryBook" + historySync2.hashCode());
            }
            // Each entry is removed after being stopped, null entries too, which leaves the
            // pending collection empty.
            iterator.remove();
        }
    }
}

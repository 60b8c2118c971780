/*
 * Starts a favorites sync for a signed-in user after stopping every run that
 * FavoriteSync2.dispatchPending() still holds. Both methods lock the class, so a start cannot
 * interleave with a stop.
 */
package net.nornevo.reader.utils;

import android.content.Context;

import java.util.Iterator;

import net.nornevo.reader.syn.FavoriteSync2;

public class FavoriteSyncManager {
    private FavoriteSyncManager(){

    }

    public static synchronized void startFavoriteSync(boolean isConflict, Context context) {
        if (AccountUtils.isLoggedIn()) {
            stopAllFavoriteSync();
            FavoriteSync2 favoriteSync2 = new FavoriteSync2(isConflict, context);
            favoriteSync2.syncNow();
        }
    }

    public static synchronized void stopAllFavoriteSync() {
        Iterator<FavoriteSync2> iterator = FavoriteSync2.dispatchPending().iterator();

        FavoriteSync2 favoriteSync2 = null;

        while (iterator.hasNext()) {
            favoriteSync2 = iterator.next();
            if (null != favoriteSync2) {
                favoriteSync2.stop();
                Logger2.e("set stop flag", "SynFavoriteBook" + favoriteSync2.hashCode());
            }
            // Each entry is removed after being stopped, null entries too, which leaves the
            // pending collection empty.
            iterator.remove();
        }
    }
}

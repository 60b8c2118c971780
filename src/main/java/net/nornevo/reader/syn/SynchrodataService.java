package net.nornevo.reader.syn;

import android.app.IntentService;
import android.content.Intent;

import net.nornevo.reader.utils.SyncScheduler;

/**
 * 阅读记录和收藏同步服务
 */
public class SynchrodataService extends IntentService {

    /**
     * The system creates the service through this no-argument constructor. "syn" names the worker
     * thread.
     */
    public SynchrodataService() {
        super("syn");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public SynchrodataService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the IntentService worker thread, one intent at a time.
        SyncScheduler.runSyncIfLoggedIn();
    }
}

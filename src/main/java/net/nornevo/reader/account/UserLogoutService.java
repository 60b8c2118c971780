package net.nornevo.reader.account;

import android.app.IntentService;
import android.content.Intent;

public class UserLogoutService extends IntentService {

    /**
     * The no-argument constructor names the worker thread "user".
     */
    public UserLogoutService() {
        super("user");
    }

    public UserLogoutService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

/*
 * Retries logouts that are still queued. It reads the comma-separated "logout_token_queue" string
 * from app storage and sends UserApi.logout for each token together with the device id. On success
 * it stores the queue without that token and cancels the alarm once nothing is left. A token whose
 * logout does not succeed stays in the stored string for the next run.
 */
package net.nornevo.reader.account;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AlarmHelper;
import net.nornevo.reader.utils.DeviceUtils;

/**
 * 登出失败后由闹钟每小时启动：把 "logout_token_queue" 里的令牌逐个重新登出，成功的移出队列，队列空了就取消闹钟。
 */
public class UserLogoutService extends IntentService {

    /**
     * The action used to match the scheduled alarm when it is cancelled, here or in the success
     * callback.
     */
    public static final String ACTION_LOGOUT = "net.nornevo.reader.ACTION_LOGOUT";

    public UserLogoutService() {
        // The system creates the service through this no-argument constructor. "user" becomes the
        // name of its worker thread.
        super("user");
    }

    public UserLogoutService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String queue = ComicKongApp.getInstance().getString2("logout_token_queue", (String) null);
        // With no stored queue there is nothing to retry, so the repeating alarm is cancelled and
        // the run ends.
        if (TextUtils.isEmpty(queue)) {
            AlarmHelper.cancel(this, UserLogoutService.class, ACTION_LOGOUT);
            return;
        }
        // Each token gets its own logout call. A queue of "a,b" sends two requests, and each one's
        // result is handled separately.
        for (final String token : queue.split(",")) {
            UserApi.logout(token, DeviceUtils.getUniqueDeviceId(), new UserApi.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    ComicKongApp app = ComicKongApp.getInstance();
                    // The queue is read again from storage inside the callback rather than reusing
                    // the earlier snapshot. That way removals made by other tokens that already
                    // succeeded are kept when this one is removed.
                    String rest = AccountUtils.removeFromList(app.getString2("logout_token_queue", (String) null), token);
                    app.putString2("logout_token_queue", rest);
                    if (TextUtils.isEmpty(rest)) {
                        AlarmHelper.cancel(app, UserLogoutService.class, ACTION_LOGOUT);
                    }
                }

                // Nothing is done here, so a failed logout leaves its token queued for the next
                // alarm run.
                @Override
                public void onComplete(UserApi.ApiResponse response) {
                }
            });
        }
    }
}

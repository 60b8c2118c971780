/*
 * Base for the passcode screens: sets the page title on resume and gives subclasses a deferred way
 * to leave the flow.
 */
package net.nornevo.reader.pwd;

import android.os.Bundle;
import android.os.Handler;

import net.nornevo.reader.R;
import net.nornevo.reader.main.base.SavedFragment;

/**
 * 密码保护页面的基类
 */
public class PasscodeBaseFragment extends SavedFragment {
    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(R.string.set_passcode);
    }

    /**
     * 离开密码流程，回到上一页（密码设置页）。放到下一轮消息里执行，这样在 onCreateView 里调用也安全。
     */
    public void finishPasscodeFlow() {
        // Posted so the back step runs after the current call returns; isAdded skips it when the
        // fragment was detached before the post ran.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    handleBackPress();
                }
            }
        });
    }
}

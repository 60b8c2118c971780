/*
 * Full-screen lock that holds the app until the stored passcode is typed. showIfLocked starts it
 * only when a passcode is set and it is not already the current activity. Inside, back is ignored
 * and the title's back button is disabled, so the only ways out are the check posted 200 ms after
 * the fourth character: a match finishes with RESULT_OK, and after 20 counted failures the next
 * wrong entry clears the stored passcode and finishes.
 */
package net.nornevo.reader.pwd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.utils.AppSettings;

public class UnLockActivity extends ThemeActivity implements TextWatcher {
    private EditText passcodeInput;
    private TextView pwdDot1;
    private TextView pwdDot2;
    private TextView pwdDot3;
    private TextView pwdDot4;
    private TextView errorTips;

    /**
     * Read once in onCreate; a change to AppSettings while this screen is open is not seen.
     */
    private String storedPasscode;
    /**
     * Starts at 0 on each creation and is not written to instance state.
     */
    private int failedAttempts = 0;

    /**
     * The current-activity check keeps a second lock screen from being stacked over one already on
     * top.
     */
    public static void showIfLocked(Activity activity) {
        //检查最上层页面是否为解锁页面
        boolean isLocked = !(ComicKongApp.getInstance().getCurrentActivity() instanceof UnLockActivity);

        // No stored passcode means nothing to unlock, so nothing is started.
        if (isLocked && !TextUtils.isEmpty(AppSettings.getInstance().getLockPassword())) {
            Intent intent = new Intent(activity, UnLockActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();

        initViews();

        storedPasscode = AppSettings.getInstance().getLockPassword();

        //除去title的返回按钮
        TitleFragment fragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        // The title fragment may be absent from the layout, so its back button is disabled only
        // when found.
        if (fragment != null) {
            fragment.setLeftButtonEnabled(false);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_unlock);

        pwdDot1 = (TextView) findViewById(R.id.lbl_pwd_1);
        pwdDot2 = (TextView) findViewById(R.id.lbl_pwd_2);
        pwdDot3 = (TextView) findViewById(R.id.lbl_pwd_3);
        pwdDot4 = (TextView) findViewById(R.id.lbl_pwd_4);
        errorTips = (TextView) findViewById(R.id.lbl_error_tips);

        passcodeInput = (EditText) findViewById(R.id.txt_pwd);
        passcodeInput.addTextChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        //不允许通过后退按钮返回
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence text, int start, int before, int count) {

        // 1 to 3 characters fill that many dots, 4 fills all and starts the check, and any other
        // length clears all.
        switch (text.length()) {
            case 1:
                pwdDot1.setText("●");
                pwdDot2.setText("");
                pwdDot3.setText("");
                pwdDot4.setText("");
                break;
            case 2:
                pwdDot1.setText("●");
                pwdDot2.setText("●");
                pwdDot3.setText("");
                pwdDot4.setText("");
                break;
            case 3:
                pwdDot1.setText("●");
                pwdDot2.setText("●");
                pwdDot3.setText("●");
                pwdDot4.setText("");
                break;
            case 4:
                pwdDot1.setText("●");
                pwdDot2.setText("●");
                pwdDot3.setText("●");
                pwdDot4.setText("●");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String inputString = text.toString();
                        // Opened through showIfLocked, storedPasscode is non-empty, since that
                        // method checks it first.
                        if (storedPasscode.equals(inputString)) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (failedAttempts < 20) {
                            //密码错误
                            passcodeInput.setText("");

                            // The limit test uses the count before this increment, so wrong
                            // entries 1 to 20 show 1 to 20, and the 21st, seen with the count at
                            // 20, takes the clearing branch.
                            errorTips.setText(getString(R.string.faild_passcode_attempt, ++failedAttempts));
                            errorTips.setVisibility(View.VISIBLE);
                        } else {
                            //密码输错超过20次,自动清除
                            passcodeInput.setText("");

                            // Clearing the passcode ends the lock, since showIfLocked no longer
                            // starts this screen while it is empty.
                            AppSettings.getInstance().setLockPassword("");

                            showToast(R.string.clear_passcode_success);

                            finish();
                        }


                    }
                }, 200);

                break;
            default:
                pwdDot1.setText("");
                pwdDot2.setText("");
                pwdDot3.setText("");
                pwdDot4.setText("");
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

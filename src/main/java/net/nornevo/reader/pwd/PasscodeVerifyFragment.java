/*
 * Turns the passcode off once the user types the stored passcode. Input goes to one EditText whose
 * length drives four dot labels; at four characters a check is posted 200 ms later. The check
 * compares the input with AppSettings, clears the stored passcode on a match and leaves the flow,
 * or counts a failure and asks again. The failure count is written to both the saved state and the
 * arguments so it survives recreation.
 */
package net.nornevo.reader.pwd;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.AppSettings;

public class PasscodeVerifyFragment extends PasscodeBaseFragment implements TextWatcher {
    private EditText passcodeInput;
    private TextView tipsLabel;
    private TextView pwdLabel1;
    private TextView pwdLabel2;
    private TextView pwdLabel3;
    private TextView pwdLabel4;
    private TextView errorTips;
    /**
     * Counts wrong entries only for the error text; no limit is applied here.
     */
    private int failedAttempts = 0;


    @Override
    public Bundle buildArguments() {
        // Same key as onSaveInstanceState so onCreateView can fall back from one bundle to the
        // other.
        Bundle bundle =new Bundle();
        bundle.putInt("faildNum",failedAttempts);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt("faildNum",failedAttempts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if(savedInstanceState!=null){
            Bundle arguments = getArguments();
            failedAttempts = savedInstanceState.getInt("faildNum");
            // A saved count of 0 looks the same as no progress, so the arguments value is used;
            // e.g. saved 0 with arguments 3 resumes at 3.
            if(failedAttempts==0) {
                failedAttempts = arguments.getInt("faildNum");
            }
        }

        View view = inflater.inflate(R.layout.activity_pwd_off, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View rootView) {
        tipsLabel = (TextView) rootView.findViewById(R.id.lbl_tips);

        pwdLabel1 = (TextView) rootView.findViewById(R.id.lbl_pwd_1);
        pwdLabel2 = (TextView) rootView.findViewById(R.id.lbl_pwd_2);
        pwdLabel3 = (TextView) rootView.findViewById(R.id.lbl_pwd_3);
        pwdLabel4 = (TextView) rootView.findViewById(R.id.lbl_pwd_4);
        errorTips = (TextView) rootView.findViewById(R.id.lbl_error_tips);

        passcodeInput = (EditText) rootView.findViewById(R.id.txt_pwd);
        passcodeInput.addTextChangedListener(this);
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
                pwdLabel1.setText("●");
                pwdLabel2.setText("");
                pwdLabel3.setText("");
                pwdLabel4.setText("");
                break;
            case 2:
                pwdLabel1.setText("●");
                pwdLabel2.setText("●");
                pwdLabel3.setText("");
                pwdLabel4.setText("");
                break;
            case 3:
                pwdLabel1.setText("●");
                pwdLabel2.setText("●");
                pwdLabel3.setText("●");
                pwdLabel4.setText("");
                break;
            case 4:
                pwdLabel1.setText("●");
                pwdLabel2.setText("●");
                pwdLabel3.setText("●");
                pwdLabel4.setText("●");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-read at check time rather than cached, so the latest stored value is
                        // compared.
                        String oldPasscode = AppSettings.getInstance().getLockPassword();
                        // With nothing to turn off, the flow simply ends.
                        if (TextUtils.isEmpty(oldPasscode)) {//之前未开启密码
                            finishPasscodeFlow();
                        } else {//之前已开启密码
                            if (oldPasscode.equals(text.toString())) {//输入的密码正确，关闭密码
                                // Storing an empty passcode turns the lock off, since each check
                                // in this flow treats an empty stored value as no passcode.
                                AppSettings.getInstance().setLockPassword("");

                                finishPasscodeFlow();
                            } else {
                                passcodeInput.setText("");
                                tipsLabel.setText(R.string.enter_passcode);

                                // Pre-increment, so the first wrong entry shows 1.
                                errorTips.setText(getString(R.string.faild_passcode_attempt, ++failedAttempts));
                                errorTips.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, 200);

                break;
            default:
                pwdLabel1.setText("");
                pwdLabel2.setText("");
                pwdLabel3.setText("");
                pwdLabel4.setText("");
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

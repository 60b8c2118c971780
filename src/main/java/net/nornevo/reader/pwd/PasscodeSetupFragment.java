/*
 * Runs a two-step passcode setup on a hidden text input: each edit fills one dot per typed
 * character across four labels, and reaching four characters schedules a check 200 ms later. The
 * first completed entry is kept and the input is cleared so the user can type it again. The second
 * entry is compared with the first. A match saves the code through AppSettings and ends the flow.
 * A mismatch forgets both entries and shows the error label, so the user starts over.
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

public class PasscodeSetupFragment extends PasscodeBaseFragment implements TextWatcher {

    private EditText passcodeInput;

    private TextView tipsLabel;
    private TextView dot1Label;
    private TextView dot2Label;
    private TextView dot3Label;
    private TextView dot4Label;
    private TextView errorLabel;

    /**
     * Both entries start unset; null or empty means that step is not done yet. Both are set back
     * to null after a mismatch.
     */
    private String firstPasscode;
    private String confirmPasscode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_pwd_on, container, false);
        // bindViews must run before the view is returned, because it registers this fragment as
        // the text watcher that drives the whole setup.
        bindViews(rootView);

        return rootView;
    }


    private void bindViews(View root) {
        tipsLabel = (TextView)root.findViewById(R.id.lbl_tips);

        dot1Label = (TextView)root.findViewById(R.id.lbl_pwd_1);
        dot2Label = (TextView)root.findViewById(R.id.lbl_pwd_2);
        dot3Label = (TextView)root.findViewById(R.id.lbl_pwd_3);
        dot4Label = (TextView)root.findViewById(R.id.lbl_pwd_4);

        errorLabel = (TextView)root.findViewById(R.id.lbl_error_tips);

        passcodeInput = (EditText)root.findViewById(R.id.txt_pwd);
        passcodeInput.addTextChangedListener(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence text, int start, int before, int count) {

        // The text length picks how many of the four dots are filled. For example, typing "12"
        // lands in case 2 and fills the first two dots.
        switch (text.length()) {

            case 1:
                dot1Label.setText("●");
                dot2Label.setText("");
                dot3Label.setText("");
                dot4Label.setText("");
                break;
            case 2:
                dot1Label.setText("●");
                dot2Label.setText("●");
                dot3Label.setText("");
                dot4Label.setText("");
                break;
            case 3:
                dot1Label.setText("●");
                dot2Label.setText("●");
                dot3Label.setText("●");
                dot4Label.setText("");
                break;
            case 4:

                dot1Label.setText("●");
                dot2Label.setText("●");
                dot3Label.setText("●");
                dot4Label.setText("●");

                // The 200 ms delay lets the fourth dot show before the input is cleared. The
                // Handler is created on the thread running onTextChanged and posts back to that
                // thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (TextUtils.isEmpty(firstPasscode)) {

                            firstPasscode = text.toString();

                            // Clearing the input calls onTextChanged again with length 0, which
                            // falls to the default case and blanks all four dots.
                            passcodeInput.setText("");

                            tipsLabel.setText(R.string.re_enter_passcode);
                            errorLabel.setVisibility(View.GONE);

                        } else if (TextUtils.isEmpty(confirmPasscode)) {

                            // This branch is reached only after a first entry exists. If both
                            // entries are already set, the callback does nothing.
                            confirmPasscode = text.toString();

                            if (firstPasscode.equals(confirmPasscode)) {

                                AppSettings.getInstance().setLockPassword(firstPasscode);
                                finishPasscodeFlow();

                            } else {

                                // With both entries reset, the next four-character entry goes
                                // through the first branch as a new first code.
                                firstPasscode = null;
                                confirmPasscode = null;

                                passcodeInput.setText("");

                                tipsLabel.setText(R.string.enter_passcode);
                                errorLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, 200);
                break;

            // Covers length 0 and any length above four; both leave every dot blank.
            default:
                //  hide all
                dot1Label.setText("");
                dot2Label.setText("");
                dot3Label.setText("");
                dot4Label.setText("");
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public Bundle buildArguments() {
        // No argument bundle is supplied for this screen.
        return null;
    }
}

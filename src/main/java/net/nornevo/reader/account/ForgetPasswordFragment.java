/*
 * Screen where the user asks for a password reset email. The send button reads the typed address
 * and checks that it is not empty, then that it is well formed. Only then does it show the loading
 * indicator and call UserApi.recoverPassword. The callback hides the indicator and reports the
 * result with a toast or a host-activity message.
 */
package net.nornevo.reader.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.ErrorMessages;

public class ForgetPasswordFragment extends SavedFragment {

    private EditText emailEdit;
    private Button sendButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.activity_forget_password, container, false);
        initViews(view);
        return view;
    }


    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        // Runs on every resume, so the shared host title switches back to this page's title.
        mainActivity.setTitle(R.string.forget_password_title);
    }

    //****************************************************************************
    //                              View aspect..
    //****************************************************************************
    private void initViews(View view) {
        emailEdit = (EditText) view.findViewById(R.id.activity_forget_edittext_email);
        sendButton = (Button) view.findViewById(R.id.forget_fragment_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent before validation, so taps with an empty or
                // malformed address are counted too.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "ClickComfirmForEmail");
                // The text is used as typed, without trimming. An address with a trailing space
                // reaches isValidEmail unchanged.
                final String email = emailEdit.getText().toString();
                sendResetEmail(email);
            }
        });

    }

    //****************************************************************************
    //                             Action aspect
    //****************************************************************************
    private void sendResetEmail(String email) {
        // The empty check comes first, so an empty field gets the "email missing" toast rather
        // than the format error. No request is made unless both checks pass.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(mainActivity, R.string.email_null, Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(mainActivity, R.string.email_err, Toast.LENGTH_LONG).show();
        } else {
            // Each callback path below hides this indicator again.
            mainActivity.showLoading();
            UserApi.recoverPassword(email, new UserApi.ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    mainActivity.hideLoading();
                    // A success callback with an empty body still counts as a failed send. Only a
                    // non-empty response shows the success toast.
                    if (TextUtils.isEmpty(response)) {
                        mainActivity.hideLoading();
                        Toast.makeText(mainActivity, R.string.send_email_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mainActivity, R.string.send_email_success, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onComplete(UserApi.ApiResponse error) {
                    mainActivity.hideLoading();
                    // A 404 status is reported as an unknown address. Any other status is turned
                    // into text by ErrorMessages from the callback's error field.
                    if (error.statusCode == 404) {
                        Toast.makeText(mainActivity, R.string.email_not_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        mainActivity.showMessage(ErrorMessages.describeError(error.error, mainActivity));
                    }
                }
            });
        }
    }


}

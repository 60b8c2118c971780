/*
 * Edits the profile introduction. The field is filled in from the current user, a label shows how
 * many of the 60 characters remain, and the label updates on every change. The confirm action in
 * the title bar sends the text to the server, and empty text is rejected locally. On a reply that
 * parses into a non-null record, the record is saved with the old avatar path. The introduction
 * then goes into the result intent and the page returns to the user information page.
 */
package net.nornevo.reader.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.ErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureEditFragment extends SavedFragment
{
    /**
     * Field name under which the introduction is sent.
     */
    private final String introductionKey = "introduction";
    /**
     * In this class, only the remaining-count label uses this value.
     */
    private final int    maxLength       = 60;    // 简介最大字数60字

    private EditText     signatureEdit;
    private TextView     residualCountView;

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(R.string.txt_signature);
        // Registered on every resume of the page, so the title bar's confirm action is set again
        // whenever this page comes back.
        mainActivity.setTitleLeftAction(R.drawable.btn_title_confirm_selector, new View.OnClickListener() {
            public void onClick(View v) {
                // Logged before submitSignature, so the event is counted even for empty input.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "moditySignature");
                submitSignature(signatureEdit.getText().toString());
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.activity_signature, container, false);
        bindViews(view);

        return view;
    }

    private void bindViews(View v)
    {
        signatureEdit = (EditText)v.findViewById(R.id.user_edit_introduction);

        // Starts empty, so with no current user the label shows the full 60.
        String intro = "";
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (userInfo != null)
        {
            intro = userInfo.introduction;
            signatureEdit.setText(intro);
        }

        // isEmpty also covers a null introduction. For example, a stored introduction of 12
        // characters gives 60 - 12 = 48.
        int residualCount = maxLength - (TextUtils.isEmpty(intro) ? 0 : intro.length());

        residualCountView = (TextView)v.findViewById(R.id.user_edit_text_number);
        // The count is formatted into the edit_residual_number string resource.
        residualCountView.setText(getResources().getString(R.string.edit_residual_number, residualCount));
        signatureEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(
                    CharSequence s,
                    int start,
                    int before,
                    int count)
            {
                // s is the whole current text, so the count follows its total length. For example,
                // pasting 25 characters into an empty field shows 35.
                int residualCount = maxLength - s.length();
                residualCountView.setText(getResources().getString(R.string.edit_residual_number, residualCount));
            }
            
            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after){}

            @Override
            public void afterTextChanged(Editable s){}
        });
    }

    private void submitSignature(String sig)
    {
        // Only zero-length text is rejected; any other text is sent as typed.
        if (TextUtils.isEmpty(sig))
        {
            Toast.makeText(mainActivity, R.string.input_empty, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The stored record is reloaded at submit time for the id and avatar path, separate
            // from the in-memory user used to fill the field.
            final UserInfo current = AccountHelper.loadUserInfo(mainActivity);
            String token = AccountUtils.getToken();

            // With no stored user or no token, nothing is sent and no message is shown.
            if (current != null && !TextUtils.isEmpty(token))
            {
                current.token = token;

                mainActivity.showLoading();
                UserApi.modifyUserInfo(
                    current.id,
                    current.token,
                    introductionKey,
                    sig,
                    new UserApi.ResultCallback()
                    {
                        @Override
                        public void onSuccess(String data)
                        {
                            JSONObject json = null;

                            try
                            {
                                json = new JSONObject(data);
                            }
                            catch (JSONException ex)
                            {
                                ex.printStackTrace();
                                mainActivity.hideLoading();
                                Toast.makeText(mainActivity, R.string.modification_failed, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            UserInfo userInfo = UserInfo.fromJson(json);
                            // When the reply parses to a null record, nothing is saved and the
                            // page stays open.
                            if (userInfo != null)
                            {
                                // Keeps the locally stored avatar path on the record parsed from
                                // the reply.
                                userInfo.avatarPath = current.avatarPath;
                                AccountHelper.saveUserInfo(mainActivity, userInfo);
                                mainActivity.hideLoading();

                                Intent intent = new Intent();
                                // The result carries the introduction from the server's record.
                                intent.putExtra("signature", userInfo.introduction);
                                mainActivity.setResult(Activity.RESULT_OK, intent);
                                mainActivity.openPageSaveBack(PageType.USERINFORMATION.getCode(), null);
                            }
                        }
        
                        @Override
                        public void onComplete(UserApi.ApiResponse response)
                        {
                            // Hides the loading indicator and shows the text that ErrorMessages
                            // builds from response.error.
                            mainActivity.hideLoading();
                            mainActivity.showMessage(ErrorMessages.describeError(response.error, mainActivity));
                        }
                    });
            }
        }
    }
}

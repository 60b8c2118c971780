/*
 * Lets the user edit the profile nickname. The field is filled in from the current user, and the
 * confirm action in the title bar sends its text to the server. Empty input is rejected with a
 * toast before any request is made. On a reply that parses, the returned record is saved with the
 * old avatar path and the nickname is put in the result intent. The page then returns to the user
 * information page and sends a local broadcast asking for the user to be loaded again.
 */
package net.nornevo.reader.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class NicknameEditFragment extends SavedFragment
{
    /**
     * Field name under which the new nickname is sent.
     */
    private final String nickNameKey = "nick_name";

    private EditText     nickNameEdit;

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(R.string.nick_name);
        // Set in onResumeFragment rather than when the view is created, so the title bar's confirm
        // action is registered again each time this page resumes.
        mainActivity.setTitleLeftAction(R.drawable.btn_title_confirm_selector, new View.OnClickListener() {
            public void onClick(View v) {
                // The analytics event is logged before submitNickname runs, so it is counted even
                // when the input is empty.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "modifyNick");
                submitNickname(nickNameEdit.getText().toString());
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

        final View view = inflater.inflate(R.layout.activity_nickname, container, false);
        bindViews(view);

        return view;
    }

    private void bindViews(View v)
    {
        nickNameEdit = (EditText)v.findViewById(R.id.signature_editname);

        // The field is filled from the in-memory current user, while submit reloads the stored
        // record through AccountHelper.
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (userInfo != null)
        {
            nickNameEdit.setText(userInfo.nickName);
        }
    }

    private void submitNickname(String nickName)
    {
        // Only zero-length text is rejected here; any non-empty text, including spaces only, is
        // sent as typed.
        if (TextUtils.isEmpty(nickName))
        {
            Toast.makeText(mainActivity, R.string.input_empty, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The record is reloaded at submit time, so the id and avatar path match what is
            // stored now rather than when the view was built.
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
                    nickNameKey,
                    nickName,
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
                            // Keeps the avatar path from the stored record on the record parsed
                            // from the reply.
                            userInfo.avatarPath = current.avatarPath;
                            AccountHelper.saveUserInfo(mainActivity, userInfo);
                            mainActivity.hideLoading();

                            Intent intent = new Intent();
                            // The result carries the nickname from the server's record, which may
                            // differ from the typed text.
                            intent.putExtra("nickname", userInfo.nickName);
                            mainActivity.setResult(Activity.RESULT_OK, intent);
                            mainActivity.openPageSaveBack(PageType.USERINFORMATION.getCode(), null);

                            // Sent after the page switch so receivers registered for this action
                            // load the user again.
                            LocalBroadcastManager
                                    .getInstance(ComicKongApp.getInstance())
                                    .sendBroadcast(new Intent("net.nornevo.reader.ACTION_GET_USER"));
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

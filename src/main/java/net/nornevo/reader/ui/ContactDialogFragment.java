/*
 * Shows a dialog with QQ, phone and email fields, filled in from values kept on ComicKongApp. Save
 * checks that at least one field has text. It then merges the non-empty fields into the feedback
 * agent's UserInfo contact map, dismisses the dialog, pushes the user info from a background
 * AsyncTask, and stores the same non-empty fields back on ComicKongApp. Cancel only dismisses. A
 * field left empty never overwrites or clears a value kept from an earlier save.
 */
package net.nornevo.reader.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;

/**
 * The contact information dialog
 */
public class ContactDialogFragment extends DialogFragment {
    private EditText qqInput;
    private EditText phoneInput;
    private EditText emailInput;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Created anew on each submit and read by UpdateUserInfoTask on its background thread, so it
     * must be assigned before that task is executed.
     */
    private FeedbackAgent feedbackAgent;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        // Removes the title bar and makes the window background fully transparent (color 0) so
        // only the inflated layout shows; taps outside the dialog do not close it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(false);
        View rootView = inflater.inflate(R.layout.linkmanlayout, container);

        qqInput = (EditText) rootView.findViewById(R.id.editText_qq);
        phoneInput = (EditText) rootView.findViewById(R.id.editText_phone);
        emailInput = (EditText) rootView.findViewById(R.id.editText_email);
        saveButton = (Button) rootView.findViewById(R.id.linkman_save);
        cancelButton = (Button) rootView.findViewById(R.id.linkman_cancel);


        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is sent or stored unless at least one field has text; submitContact
                // dismisses the dialog before saveContacts reads the same fields again.
                if (validateInput()) {
                    submitContact(qqInput.getText().toString(),
                            phoneInput.getText().toString(),
                            emailInput.getText().toString());
                    saveContacts();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactDialogFragment.this.dismiss();
            }
        });

        // Runs after the EditText lookups above, since it writes straight into those fields.
        loadContacts();

        return rootView;
    }

    /**
     * Passes when any one of the three fields is non-empty; contents are not checked for format,
     * so a single character in any field is enough.
     */
    private boolean validateInput() {
        boolean isValid = true;
        String qq = qqInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();

        if (TextUtils.isEmpty(qq) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
            // Toast text shown when all three fields are empty.
            String unm = "\u8bf7\u81f3\u5c11\u8f93\u5165\u4e00\u9879\u8054\u7cfb\u65b9\u5f0f";

            Toast.makeText(ComicKongApp.getInstance(), unm, Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Stores each non-empty field under the same key that loadContacts reads back; an emptied
     * field is skipped, so its earlier value stays.
     */
    private void saveContacts() {
        if (!TextUtils.isEmpty(qqInput.getText().toString())) {
            ComicKongApp.getInstance().putString2("qq", qqInput.getText().toString());
        }

        if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
            ComicKongApp.getInstance().putString2("phone", phoneInput.getText().toString());
        }

        if (!TextUtils.isEmpty(emailInput.getText().toString())) {
            ComicKongApp.getInstance().putString2("email", emailInput.getText().toString());
        }
    }

    private void loadContacts() {
        // A missing key defaults to an empty string, which leaves that field blank.
        String qq = ComicKongApp.getInstance().getString2("qq", "");
        String phone = ComicKongApp.getInstance().getString2("phone", "");
        String email = ComicKongApp.getInstance().getString2("email", "");

        qqInput.setText(qq);
        phoneInput.setText(phone);
        emailInput.setText(email);
    }

    /**
     * Merges into whatever UserInfo and contact map the agent already holds, creating either one
     * when it is null, so keys other than qq, phone and email survive; updateUserInfo is then
     * called off the UI thread by UpdateUserInfoTask.
     */
    private void submitContact(String qq, String phone, String email) {
        feedbackAgent = new FeedbackAgent(ComicKongApp.getInstance());
        UserInfo info = feedbackAgent.getUserInfo();
        if (info == null) {
            info = new UserInfo();
        }
        Map<String, String> contact = info.getContact();
        if (contact == null) {
            contact = new HashMap<>();
        }

        if (!TextUtils.isEmpty(qq)) {
            contact.put("qq", qq);
        }

        if (!TextUtils.isEmpty(phone)) {
            contact.put("phone", phone);
        }

        if (!TextUtils.isEmpty(email)) {
            contact.put("email", email);
        }

        info.setContact(contact);
        feedbackAgent.setUserInfo(info);
        dismiss();

        new UpdateUserInfoTask().execute();
    }

    /**
     * Calls updateUserInfo in doInBackground so it runs off the UI thread, using the feedbackAgent
     * field set by the submit that started it.
     */
    private class UpdateUserInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            feedbackAgent.updateUserInfo();
            return null;
        }

    }
}

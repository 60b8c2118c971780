/*
 * Checks the old, new and confirmation passwords typed by the user and, if they pass, sends a
 * password change for the stored account through UserApi. Checking stops at the first failure,
 * which shows a toast and mostly moves focus to the field at fault. A successful change writes the
 * new password into the current user, persists it through AccountHelper and UserDao, and opens the
 * user information page. A failed response hides the loading indicator and shows a toast.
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

import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.database.UserDao;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.ErrorMessages;

/**
 * 修改密码界面
 * 
 */
public class ModifyPasswordFragment extends SavedFragment {
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private Button modifyButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_modify_password, container, false);
		bindViews(view);

		return view;
	}

	@Override
	public Bundle buildArguments() {
		return null;
	}

	@Override
	public void onResumeFragment() {
		mainActivity.setTitle(R.string.txt_modify_pwd);
	}

	private void bindViews(View view) {
		oldPasswordEdit = (EditText) view.findViewById(R.id.et_editoldpassword);
		newPasswordEdit = (EditText) view.findViewById(R.id.et_editnewpassword);
		confirmPasswordEdit = (EditText) view.findViewById(R.id.et_editverpassword);
		modifyButton = (Button) view.findViewById(R.id.btn_modify_password);
		// The click reads all three fields at the moment of the tap, so changePassword sees the
		// text as it is then.
		modifyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePassword(oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(),
						confirmPasswordEdit.getText().toString());
			}
		});
	}

	/**
	 * 修改密码
	 */
	private void changePassword(String pwdold, final String pwdnew, String pwdver) {
		if (TextUtils.isEmpty(pwdold)) {
			Toast.makeText(mainActivity, R.string.user_pwd_null,
					Toast.LENGTH_SHORT).show();
			oldPasswordEdit.requestFocus();
		} else if (TextUtils.isEmpty(pwdnew)) {
			Toast.makeText(mainActivity, R.string.user_new_pwd_null,
					Toast.LENGTH_SHORT).show();
			newPasswordEdit.requestFocus();
		} else if (TextUtils.isEmpty(pwdver)) {
			Toast.makeText(mainActivity, R.string.user_confirm_pwd_null,
					Toast.LENGTH_SHORT).show();
			confirmPasswordEdit.requestFocus();
		} else if (!pwdnew.equals(pwdver)) {
			Toast.makeText(mainActivity, R.string.input_double_pwd_different,
					Toast.LENGTH_SHORT).show();
		} else {
			// Length is measured after trimming, so "  abc12  " counts as 5 and is rejected, while
			// the untrimmed text is what gets sent. The accepted range is 6 to 20 inclusive.
			int length = pwdnew.trim().length();
			if (length < 6 || length > 20) {
				Toast.makeText(mainActivity, R.string.password_length_invalid,
						Toast.LENGTH_SHORT).show();
				newPasswordEdit.requestFocus();
			} else {
				UserInfo userInfo = AccountHelper.loadUserInfo(mainActivity);
				String mToken = AccountUtils.getToken();
				// The request is sent only when a stored user and a non-empty token both exist;
				// otherwise the method returns without any message.
				if (userInfo != null && mToken != null
						&& !TextUtils.isEmpty(mToken)) {
					userInfo.token = mToken;
					// The loading indicator shown here is hidden again in both onSuccess and
					// onComplete.
					mainActivity.showLoading();

					UserApi.modifyPassword(userInfo.id, userInfo.token, pwdold,
							pwdnew, new UserApi.ResultCallback() {
								@Override
								public void onSuccess(String result) {
									// 修改密码成功
									Toast.makeText(mainActivity,
											R.string.password_modify_sucsess,
											Toast.LENGTH_SHORT).show();
									// pwdnew is final so this callback can store it, and the
									// object updated is the current user rather than the one
									// loaded above.
									UserInfo userInfo = AccountUtils
											.getCurrentUser();
									// 保存密码
									userInfo.password = pwdnew;
									AccountHelper.saveUserInfo(mainActivity,
											userInfo);
									// The new password is written to two stores, the account data
									// through AccountHelper and the user table through UserDao, so
									// both reflect the change.
									UserDao.updatePassword(mainActivity,
											userInfo);
									mainActivity.hideLoading();
									mainActivity
											.openPageSaveBack(PageType.USERINFORMATION
													.getCode(), null);
								}

								@Override
								public void onComplete(UserApi.ApiResponse resp) {
									mainActivity.hideLoading();
									// A 400 status is reported as a wrong old password; any other
									// response is turned into text by ErrorMessages.
									if (resp.statusCode == 400) {
										Toast.makeText(
												mainActivity,
												R.string.old_password_incorrect,
												Toast.LENGTH_SHORT).show();
									} else {
										mainActivity
												.showToast(ErrorMessages.describeError(
														resp.error,
														mainActivity));
									}
								}
							});
				}
			}

		}

	}

}

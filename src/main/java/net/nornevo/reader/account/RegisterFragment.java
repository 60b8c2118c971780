/*
 * Registers a new account from an email and a password typed twice, gated by an agreement
 * checkbox. Once the local checks pass, UserApi.register is called, its result yields a token and
 * user id, and the token is saved. fetchUserInfo then requests the full profile, which is stored
 * with the password remembered. A register-success local broadcast is sent, and the page is
 * replaced by the login page. The loading indicator is shown once before registering, stays up
 * across both requests, and is hidden on every exit path of either callback.
 */
package net.nornevo.reader.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.database.UserDao;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.ErrorMessages;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends SavedFragment implements View.OnClickListener {
	private EditText emailEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	private CheckBox acceptCheckBox;
	private Button registerButton;
	private TextView protocolText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_register, container, false);
		bindViews(view);

		return view;
	}

	@Override
	public Bundle buildArguments() {
		return null;
	}

	@Override
	public void onResumeFragment() {
		mainActivity.setTitle(R.string.title_register);
	}

	private void bindViews(View view) {
		emailEdit = (EditText) view.findViewById(R.id.activity_login_et_regist_email);
		passwordEdit = (EditText) view.findViewById(R.id.activity_login_et_regist_password);
		confirmPasswordEdit = (EditText) view.findViewById(R.id.activity_login_et_regist_confirm_password);
		acceptCheckBox = (CheckBox) view.findViewById(R.id.chx_accept);
		registerButton = (Button) view.findViewById(R.id.activity_login_btn_regist);
		registerButton.setOnClickListener(this);
		protocolText = (TextView) view.findViewById(R.id.nornevo_protocol);
		protocolText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from the register button and the agreement link both arrive here and are told
		// apart by view id.
		final int id = v.getId();
		switch (id) {
			case R.id.activity_login_btn_regist:
				// Registration is refused until the agreement box is checked, and the fields are
				// not examined in that case.
				if (!acceptCheckBox.isChecked()) {
					Toast.makeText(mainActivity, R.string.no_accept_protocol, Toast.LENGTH_SHORT).show();
					return;
				} else {
					// 注册
					register();
				}
				break;

			case R.id.nornevo_protocol:
				// 显示使用协议
				AppUtils.hideKeyboard(mainActivity);
				mainActivity.addPage(PageType.USEPROTOCOL
						.getCode(), (Bundle) null);
				break;

		}
	}

	private void register() {
		final String email = emailEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		String strPwdVer = confirmPasswordEdit.getText().toString();

		// Checks run in a fixed order and stop at the first failure: empty email, invalid email
		// format, empty password, empty confirmation, mismatch, then length. Only the length check
		// moves focus.
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(mainActivity, R.string.email_null, Toast.LENGTH_SHORT)
					.show();
		} else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email)
				.matches()) {
			Toast.makeText(mainActivity, R.string.email_address_wrong,
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast
					.makeText(mainActivity, R.string.user_pwd_null,
							Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(strPwdVer)) {
			Toast.makeText(mainActivity, R.string.user_confirm_pwd_null,
					Toast.LENGTH_SHORT).show();
		} else if (!password.equals(strPwdVer)) {
			Toast.makeText(mainActivity, R.string.input_double_pwd_different,
					Toast.LENGTH_SHORT).show();
		} else {
			// Length is counted after trimming, while the untrimmed text is what gets sent.
			// "abc123" (6) passes, "abc 1" (5) fails, and 21 or more characters fail.
			int length = password.trim().length();
			if (length < 6 || length > 20) {
				Toast.makeText(
						mainActivity,
						R.string.password_length_invalid,
						Toast.LENGTH_SHORT).show();
				passwordEdit.requestFocus();
			} else {
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickRegisterComfirmButton");
				mainActivity.showLoading();
				UserApi.register(email, password,
						new UserApi.ResultCallback() {
							@Override
							public void onSuccess(String result) {
								// A response body that is empty or not JSON counts as a failed
								// registration and ends here with the loader hidden.
								String token = null;
								int userId = -1;
								if (TextUtils.isEmpty(result)) {
									mainActivity.hideLoading();
									Toast.makeText(mainActivity,
											R.string.register_is_fail,
											Toast.LENGTH_SHORT).show();
									return;
								}
								else {
									JSONObject jo;
									try {
										jo = new JSONObject(result);
									} catch (JSONException e) {
										mainActivity.hideLoading();
										e.printStackTrace();
										Toast.makeText(mainActivity,
												R.string.register_is_fail,
												Toast.LENGTH_SHORT).show();
										return;
									}

									// optString and optInt fall back to an empty string and 0 when
									// a key is absent, so a body without these keys still reaches
									// fetchUserInfo with those defaults.
									token = jo.optString("token");
									userId = jo.optInt("id");
									// The token is saved before the profile request, so it stays
									// stored even if fetching the profile fails later.
									AccountUtils.saveToken(token);
								}
								fetchUserInfo(userId, token, password);
							}

							@Override
							public void onComplete(UserApi.ApiResponse resp) {
								mainActivity.hideLoading();
								// A 409 status is shown with the registration conflict message;
								// other responses go through ErrorMessages.
								if (resp.statusCode == 409) {
									Toast.makeText(mainActivity,
											R.string.register_conflict,
											Toast.LENGTH_SHORT).show();
								} else {
									mainActivity
											.showToast(ErrorMessages.describeError(
													resp.error, mainActivity));
								}
							}
						});
			}
		}

	}

	private void fetchUserInfo(int id, String token, final String password) {

		UserApi.getUserInfo(id, token,
				new UserApi.ResultCallback() {
					@Override
					public void onSuccess(String result) {
						JSONObject jo;
						try {
							jo = new JSONObject(result);
						} catch (JSONException e) {
							mainActivity.hideLoading();
							e.printStackTrace();
							Toast.makeText(mainActivity,
									R.string.get_userinfo_error,
									Toast.LENGTH_SHORT).show();
							return;
						}

						// A null result from UserInfo.fromJson is reported as an empty profile
						// rather than as a parse error.
						UserInfo info = UserInfo.fromJson(jo);
						if (info == null) {
							mainActivity.hideLoading();
							Toast.makeText(mainActivity,
									R.string.get_userinfo_null,
									Toast.LENGTH_SHORT).show();
						} else {
							// 保留密码
							info.isRememberPwd = 1;
							// The password typed at registration is stored with the profile and
							// flagged as remembered with 1.
							info.password = password;
							
							Logger2.log("获取用户的信息","用户的id:"+info.id+"  "+info.email);
							// 保存用户
							UserDao.saveUser(ComicKongApp
									.getInstance(), info);

							// 发送通知
							Intent intent = new Intent(
									"net.nornevo.reader.ACTION_USER_REGISTER_SUCCESS");
							// Listeners on the local broadcast manager are told of the new account
							// before the page switches.
							LocalBroadcastManager.getInstance(
									ComicKongApp.getInstance()).sendBroadcast(
									intent);

							mainActivity.hideLoading();
							mainActivity.replacePage(PageType.LOGIN.getCode(), (Bundle) null);
						}
					}

					@Override
					public void onComplete(UserApi.ApiResponse resp) {
						// Any failed profile response is turned into text by ErrorMessages, with
						// no message tied to a particular status.
						mainActivity.hideLoading();
						mainActivity.showToast(ErrorMessages.describeError(resp.error,
								mainActivity));
					}
				});
	}
}

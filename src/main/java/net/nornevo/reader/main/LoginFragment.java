/*
 * Login screen that lists the accounts saved in the local user database as a horizontal avatar
 * strip and fills the email and password fields from the first or the chosen account. A login runs
 * in two network steps: the credentials give a token and an id, then the user info is fetched with
 * them. Local broadcasts from the avatar adapter and the registration flow reload the list or
 * switch the selected account, and the receiver lives from onCreate to onDestroy. On success the
 * user is stored, downloads are reset and other screens are notified, and then the fragment either
 * goes back to its caller or opens the personal-center tab. redirectFlag is read from the
 * arguments and saved state and written back under the same "isRedirect" key.
 */
package net.nornevo.reader.main;

import android.net.Uri;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.account.UserLogoutService;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.UserDao;
import net.nornevo.reader.download.DownloadService;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.syn.AbstractSync;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AlarmHelper;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.ErrorMessages;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.TimeUtils;
import net.nornevo.reader.utils.UserRegistration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆
 */
public class LoginFragment extends SavedFragment implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Account whose data fills the form; set to the first loaded user or to the user carried by an
     * ACTION_CHG_LOGIN_USER broadcast.
     */
    UserInfo currentUser;
    private MainActivity activity;
    private boolean redirectFlag; // 完成登录后是否需要返回Caller

    // Views
    ComicSimpleDraweeView avatarView;
    EditText emailEdit;
    EditText passwordEdit;
    CheckBox rememberCheckBox;
    View clearEmailView;
    View clearPwdView;
    private ImageView expandImage;
    private TextView forgetPwdView;
    private View avatarDivider;

    private RecyclerView avatarContainer;
    /**
     * The same list instance is handed to the adapter in initUsers, so loadUsers clears and
     * refills it in place; assigning a new list here would leave the adapter showing stale data.
     */
    private List<UserInfo> users = new ArrayList<UserInfo>();
    AccountAvatarAdapter adapter;

    /**
     * REFRESH and LONGCLICK both reload with the sender's "isDel" as delete mode and differ only
     * in whether the strip is collapsed afterwards; a successful registration reloads in normal
     * mode and collapses.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("net.nornevo.reader.ACTION_MULTI_USER_REFRESH")) {
                boolean isDel = intent.getBooleanExtra("isDel", false);
                loadUsers(isDel, true);
            } else if (action.equals("net.nornevo.reader.ACTION_MULTI_USER_LONGCLICK")) {
                boolean isDel = intent.getBooleanExtra("isDel", false);
                loadUsers(isDel, false);
            } else if (action.equals("net.nornevo.reader.ACTION_USER_REGISTER_SUCCESS")) {
                loadUsers(false, true);
            } else if (action.equals("net.nornevo.reader.ACTION_CHG_LOGIN_USER")) {
                // 切换登录用户
                adapter.setDeleteMode(false);
                adapter.notifyDataSetChanged();
                currentUser = (UserInfo) intent.getSerializableExtra("user");
                // The email is set before the checkbox changes, so if setChecked flips the state,
                // the checkbox listener writes the remember flag for this user's email rather than
                // the previous one.
                emailEdit.setText(currentUser.email);
                avatarView.setImageURI(UriUtil.parseUriOrNull(currentUser.avatar));

                // Any isRememberPwd above zero counts as remembered; otherwise the password field
                // is emptied.
                if (currentUser.isRememberPwd > 0){
                    passwordEdit.setText(currentUser.password);
                    rememberCheckBox.setChecked(true);
                } else {
                    passwordEdit.setText(null);
                    rememberCheckBox.setChecked(false);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All four actions go to one filter on the application-wide LocalBroadcastManager; the
        // unregister in onDestroy must use that same instance and receiver.
        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_MULTI_USER_REFRESH");
        filter.addAction("net.nornevo.reader.ACTION_MULTI_USER_LONGCLICK");
        filter.addAction("net.nornevo.reader.ACTION_USER_REGISTER_SUCCESS");
        filter.addAction("net.nornevo.reader.ACTION_CHG_LOGIN_USER");
        LocalBroadcastManager.getInstance(ComicKongApp.getInstance()).registerReceiver(receiver, filter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(ComicKongApp.getInstance()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes this fragment usable only inside MainActivity; any other host activity
        // throws ClassCastException here.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle extra = getArguments();
        // On a fresh start only the argument sets the flag; on restore the saved value is OR-ed
        // in, so with argument false and saved state true the flag ends up true.
        if (savedInstanceState == null) {
            if (extra != null) {
                redirectFlag = extra.getBoolean("isRedirect");
            }
        } else {
            try {
                if (extra != null) {
                    redirectFlag = extra.getBoolean("isRedirect");
                }
                redirectFlag |= savedInstanceState.getBoolean("isRedirect");
            } catch (Exception e) {
            }
        }

        // bindViews must run before initUsers, because loadUsers uses the adapter and the edit
        // views it creates.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(view);
        initUsers();
        return view;
    }

    public boolean returnToCaller() {
        // The result is whatever the base class's back handling returns.
        return handleBackPress();
    }

    private void bindViews(View rootView) {
        avatarView = (ComicSimpleDraweeView) rootView.findViewById(R.id.img_avater);
        emailEdit = (EditText) rootView.findViewById(R.id.fragment_login_et_login_email);
        emailEdit.setOnFocusChangeListener(this);
        passwordEdit = (EditText) rootView.findViewById(R.id.fragment_login_et_login_password);
        passwordEdit.setOnFocusChangeListener(this);
        rememberCheckBox = (CheckBox) rootView.findViewById(R.id.chx_rember_pwd);

	    clearEmailView = rootView.findViewById(R.id.img_clear_email);
	    clearEmailView.setOnClickListener(this);
	    clearPwdView = rootView.findViewById(R.id.img_clear_pwd);
	    clearPwdView.setOnClickListener(this);

        avatarDivider = rootView.findViewById(R.id.avater_container_divder);
        avatarContainer = (RecyclerView) rootView.findViewById(R.id.avater_container);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        // 水平排列
        manager.setOrientation(0);

        avatarContainer.setLayoutManager(manager);
        adapter = new AccountAvatarAdapter(activity);
        avatarContainer.setAdapter(adapter);

        // Together with onFocusChange, this keeps the clear icon visible only while the field has
        // text and focus: this watcher handles text edits, onFocusChange handles focus moves.
        emailEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s) || !emailEdit.isFocused()) {
                    clearEmailView.setVisibility(View.INVISIBLE);
                } else {
                    clearEmailView.setVisibility(View.VISIBLE);
                }
            }
        });
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s) || !passwordEdit.isFocused() ){
                    clearPwdView.setVisibility(View.INVISIBLE);
                } else {
                    clearPwdView.setVisibility(View.VISIBLE);
                }
            }
        });
        rootView.findViewById(R.id.fragment_login_forget_pwd).setOnClickListener(this);
        rootView.findViewById(R.id.fragment_login_btn_login).setOnClickListener(this);
        expandImage = (ImageView)  rootView.findViewById(R.id.img_expand);
        expandImage.setOnClickListener(this);
        forgetPwdView = (TextView) rootView.findViewById(R.id.fragment_login_forget_pwd);
        forgetPwdView.setOnClickListener(this);

        // Persists the remember flag for the database row matching the email currently typed; it
        // also fires when code calls setChecked with a different state, as loadUsers and the
        // receiver do.
        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserDao.updateRememberPwd(ComicKongApp.getInstance(), isChecked ? 1 : 0,
                        emailEdit.getText().toString());
            }
        });
    }




    private void initUsers() {
        // The adapter is given the shared list before the first load, so the load only needs
        // notifyDataSetChanged.
        adapter.setUsers(users);
        loadUsers(false, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_login_btn_login:
                attemptLogin();
                break;
            case R.id.fragment_login_forget_pwd:
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "ClickForgetPasswordButton");
                activity.addPage(PageType.FORGETPASSWORD.getCode(), (Bundle) null);
                break;
            case R.id.img_expand:
                // The divider's visibility serves as the expanded state; the strip opens only when
                // at least one account is loaded, and the arrow icon is taken from the current
                // theme.
                if (avatarDivider.getVisibility() == View.VISIBLE) {
                    collapseUserList();
                } else if (users != null && !users.isEmpty()) {
                    avatarDivider.setVisibility(View.VISIBLE);
                    avatarContainer.setVisibility(View.VISIBLE);
                    expandImage.setBackgroundResource(NightModeUtils.getThemeResourceId(
                            activity.getTheme(), R.attr.user_icon_up));
                }
                break;
            case R.id.img_clear_email:
                // Setting empty text already makes the watcher hide the icon; the explicit call
                // keeps it hidden whatever the focus state.
                emailEdit.setText("");
                clearEmailView.setVisibility(View.INVISIBLE);
                break;
            case R.id.img_clear_pwd:
                passwordEdit.setText("");
                clearPwdView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void collapseUserList() {
        avatarDivider.setVisibility(View.GONE);
        avatarContainer.setVisibility(View.GONE);
        expandImage.setBackgroundResource(NightModeUtils.getThemeResourceId(activity.getTheme(),
                R.attr.user_icon_down));
    }

    /**
     * 从DB加载用户
     */
    final void loadUsers(boolean deleteMode, boolean finishEdit) {
        // finishEdit collapses the strip first; the views are removed and the list cleared before
        // reloading, so duplicates never pile up across reloads.
        if (finishEdit) {
            collapseUserList();
        }
        avatarContainer.removeAllViews();
        users.clear();
        List<UserInfo> data = UserDao.getAllUsers(activity);
        if (null != data && data.isEmpty() != true) {
            users.addAll(data);
            adapter.setDeleteMode(deleteMode);
            // Each avatar takes 100dp; if dpToPx gives 200 px, three users need 600 px, which on a
            // 1080 px screen gives a fixed 600 px container centered horizontally, while wider
            // totals fall back to WRAP_CONTENT.
            int total = AppUtils.dpToPx(activity, 100.0F) * users.size();
            if (total < AppConstants.screenWidth) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        total, AppUtils.dpToPx(activity, 100.0F));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                avatarContainer.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 100.0F));
                avatarContainer.setLayoutParams(params);
            }
            // Delete mode is applied before this notify so the refreshed items draw in the
            // requested mode.
            adapter.notifyDataSetChanged();

            if(users.size() > 0)
            {
                //显示列表中第一个用户的数据
                currentUser = users.get(0);
                if(null != currentUser){
                    avatarView.setImageURI(UriUtil.parseUriOrNull(currentUser.avatar));
                    emailEdit.setText(currentUser.email);
                    //if password remembered, set user password
                    if (currentUser.isRememberPwd > 0) {
                        passwordEdit.setText(currentUser.password);
                        rememberCheckBox.setChecked(true);
                    }
                    else {
                        passwordEdit.setText(null);
                        rememberCheckBox.setChecked(false);
                    }

                }

            }
        } else {
            // With no saved accounts the form is emptied and the avatar cleared, so no data from a
            // removed user stays on screen.
            collapseUserList();
            avatarView.setImageURI((Uri) null);
            emailEdit.setText(null);
            passwordEdit.setText(null);
            clearEmailView.setVisibility(View.INVISIBLE);
            clearPwdView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == emailEdit) {
            // The icon is shown only when the field gains focus with text in it; losing focus
            // always hides it.
            clearEmailView.setVisibility(emailEdit.getText().length() > 0 && hasFocus ? View.VISIBLE : View.INVISIBLE);
        } else if (v == passwordEdit) {
            clearPwdView.setVisibility(passwordEdit.getText().length() > 0 && hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void attemptLogin() {
        final String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        // checkLoginInput decides whether the attempt goes ahead; on false nothing is sent and no
        // progress is shown.
        if (AppUtils.checkLoginInput(activity, email, password, true))
        {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickLoginComfirmButton");
            activity.showProgress();

            UserApi.login(email, password, new UserApi.ResultCallback() {
                @Override
                public void onSuccess(String json) {
                    // optString and optInt give defaults instead of throwing when a key is
                    // missing, so only unparsable JSON reaches the catch; the progress stays
                    // visible while fetchUserInfo runs.
                    String token = null;
                    int id = -1;
                    try {
                        JSONObject result = new JSONObject(json);
                        token = result.optString("token");
                        id = result.optInt("id");
                    } catch (JSONException e) {
                        activity.dismissProgress();
                        e.printStackTrace();
                        activity.showToast(R.string.get_userinfo_error);
                        return;
                    }
                    fetchUserInfo(id, token, password);
                }

                @Override
                public void onComplete(UserApi.ApiResponse response) {
                    activity.dismissProgress();
                    // A Volley AuthFailureError is reported as invalid credentials; every other
                    // error is turned into text by ErrorMessages.
                    if (response.error instanceof com.android.volley.AuthFailureError) {
                        activity.showToast(R.string.invalid_login);
                    }else {
                        activity.showToast(ErrorMessages.describeError(response.error, activity));	
					}
                }
            });
        }
    }

    private void fetchUserInfo(int id, final String token, final String password) {
        UserApi.getUserInfo(id, token, new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String json) {
                // The token is stored before the body is parsed, so it stays saved even when
                // parsing fails; applyLoggedInUser later relies on AccountUtils.getToken returning
                // this token.
                AccountUtils.saveToken(token);
                AppSettings.getInstance().setRegisterAod(false);
                UserInfo info = null;
                try {
                    info = UserInfo.fromJson(new JSONObject(json));
                } catch (JSONException e) {
                    activity.dismissProgress();
                    e.printStackTrace();
                    activity.showToast(R.string.get_userinfo_error);
                    return;
                }
                if (info == null) {
                    activity.dismissProgress();
                    activity.showToast(R.string.get_userinfo_null);
                } else {
                    // The server record is completed with the typed password, the checkbox state
                    // and the token before being saved, since these are what loadUsers later uses
                    // to refill the form.
                    info.password = password;
                    info.isRememberPwd = rememberCheckBox.isChecked() ? 1 : 0;
                    info.token = token;

                    applyLoggedInUser(info);
                    // 登录成功之后
                    if (redirectFlag) {
                        returnToCaller();
                    } else {
                        navigateAfterLogin();
                    }
                }
            }

            @Override
            public void onComplete(UserApi.ApiResponse response) {
                activity.dismissProgress();
                activity.showToast(ErrorMessages.describeError(response.error, activity));
            }
        });
    }

    /**
     * 登录成功之后，我的漫控页面
     */
    private void navigateAfterLogin() {
        // The personal-center tab gets a two-page stack, personal center then user info, before
        // the tab switch from the login page is made.
        List<Integer> personCenterStateStack = new ArrayList<Integer>();
        personCenterStateStack.add(activity.getPersonCenterPageId());
        personCenterStateStack.add(activity.getUserInfoPageId());
        activity.setStateStack(activity.getPersonCenterPageId(), personCenterStateStack);

        activity.switchTab(activity.getLoginPageId(), activity.getPersonCenterPageId());
    }

    /**
     * 登录成功之后，重置用户下载队列
     */
    private void applyLoggedInUser(UserInfo user) {
        Logger2.info("login", "\u7528\u6237\u7684id:" + user.id + "  " + user.email);

        // The user is saved before loadUsers below, so the reload reads the new or updated
        // account; downloads in progress are set back to waiting.
        UserDao.saveUser(activity, user);
        DownloadTaskDao.resetDowningToWaiting(activity);
        AccountHelper.saveUserInfo(activity, user);

        loadUsers(false, true);

        String avatarUri = user.avatar;
        activity.dismissProgress();
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("net.nornevo.reader.ACTION_GET_USER"));
        // Set after loadUsers, so this user's avatar replaces the one loadUsers took from the
        // first list entry.
        avatarView.setImageURI(UriUtil.parseUriOrNull(avatarUri));

        // 登录后，询问是否合并数据
        if (AccountUtils.isSyncAllowed((Context) activity)) {
            Resources resources = activity.getResources();
            String message = resources.getString(R.string.import_merge_info);
            DialogUtils2.showMergeDataConfirm(activity, message, new DialogUtils2.ConfirmListener() {
                @Override
                public void onConfirm() {
                    Intent stopIntent = new Intent(activity, DownloadService.class);
                    activity.stopService(stopIntent);
                    AccountUtils.refreshLocalData((BaseActivity) activity);
                }

                @Override
                public void onCancel() {

                }
            });
        }
        TimeUtils.syncServerTime((AbstractSync) null);

        // The current token is removed from the stored queue of tokens still awaiting logout; if
        // any remain, a repeating alarm with interval 3600 starts UserLogoutService with
        // ACTION_LOGOUT to handle them.
        String queue = ComicKongApp.getInstance().getString2("logout_token_queue", (String) null);
        queue = AccountUtils.removeFromList(queue, AccountUtils.getToken());
        ComicKongApp.getInstance().putString2("logout_token_queue", queue);
        if(!TextUtils.isEmpty(queue)) {
            AlarmHelper.startRepeating(activity, 3600,
                    UserLogoutService.class, UserLogoutService.ACTION_LOGOUT);
        }
        UserRegistration.register(activity, user);
        // Sent through the global sendBroadcast, not the local manager used above, so only
        // receivers registered with the context get it.
        activity.sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
    }

    @Override
    public Bundle buildArguments() {
        // Stores redirectFlag under the same "isRedirect" key that onCreateView reads from the
        // arguments.
        Bundle extra = new Bundle();
        extra.putBoolean("isRedirect", redirectFlag);
        return extra;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the OR in onCreateView, a redirect request survives recreation even if the
        // arguments lack it.
        outState.putBoolean("isRedirect", redirectFlag);
    }

    public static class StringPair {
        public String first;
        public String second;
    }

    @Override
    public void onResumeFragment() {
        // Title and the register action are set again on every resume, since other pages in the
        // activity share the same title bar.
        activity.setTitle(R.string.user_login);
        activity.setTitleExtraAction(R.string.user_register,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickRegisterButton");
                        activity.addPage(PageType.REGISTER.getCode(), (Bundle) null);
                    }
                });
    }

    /**
     * Gives empty bodies for all three TextWatcher callbacks so the field watchers override only
     * onTextChanged.
     */
    abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}

/*
 * Shows the signed-in user's nickname, email and avatar, and opens the user info, cloud sync or
 * comments page on tap. The user data is reloaded from AccountHelper when the view is created, on
 * every resume, and when a local "ACTION_GET_USER" broadcast arrives. The receiver is registered
 * in onCreate and removed in onDestroy. A successful result for LOGIN_REQUEST_CODE switches the
 * tabs from the login page to the person center.
 */
package net.nornevo.reader.main;

import android.net.Uri;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;

import net.nornevo.reader.R;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;

/**
 * 个人中心
 */
public class PersonCenterFragment extends SavedFragment implements OnClickListener {

    /**
     * Only a result carrying this request code together with RESULT_OK triggers the tab switch in
     * onActivityResult.
     */
    public static final int LOGIN_REQUEST_CODE = 331;

    /**
     * Set in onAttach, which throws ClassCastException if the host is not a MainActivity. onCreate
     * and the other callbacks rely on it already being set.
     */
    private MainActivity activity;
    private TextView nicknameView;
    private TextView nameView;
    private ComicSimpleDraweeView avatarView;

    private RelativeLayout userInfoButton;
    private RelativeLayout couldSyncButton;
    private RelativeLayout commentsButton;

    private UserInfo userInfo;

    @Override
    public void onResume() {
        // onResume runs after onCreateView, so the views used by refreshUserInfo are bound by
        // then.
        refreshUserInfo();
        super.onResume();
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = ((MainActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_person_center, container, false);
        bindViews(view);
        refreshUserInfo();
        return view;
    }

    private void bindViews(View v) {
        nicknameView = (TextView) v.findViewById(R.id.person_nickname);
        nameView = (TextView) v.findViewById(R.id.person_name);
        avatarView = (ComicSimpleDraweeView) v.findViewById(R.id.person_avatar);

        couldSyncButton = (RelativeLayout) v.findViewById(R.id.my_could);
        commentsButton = (RelativeLayout) v.findViewById(R.id.my_comments);

        userInfoButton = (RelativeLayout)v.findViewById(R.id.person_info);
        userInfoButton.setOnClickListener(this);
        couldSyncButton.setOnClickListener(this);
        commentsButton.setOnClickListener(this);
    }

    private void refreshUserInfo() {
        // When loadUserInfo returns null, every view keeps whatever it showed before.
        userInfo = AccountHelper.loadUserInfo(activity);
        if (userInfo != null) {
            nicknameView.setText(userInfo.nickName);
            nameView.setText(userInfo.email);
            avatarView.setImageURI(UriUtil.parseUriOrNull(userInfo.avatar));
        }
    }
    @Override
    public void onClick(View view) {

        int res = view.getId();
        if (res == R.id.person_info) {
            // Each tapped row pushes its page through MainActivity with no arguments.
            activity.addPage(PageType.USERINFORMATION.getCode(), null);
        } else if (res == R.id.my_could) {
            activity.addPage(PageType.USERCOULDSYNC.getCode(), null);

        } else if (res == R.id.my_comments) {
            activity.addPage(PageType.MYCOMMENTS.getCode(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int loginId = activity.getLoginPageId();
            // After a successful login, the tab moves from the login page id to the person center
            // page id.
            activity.switchTab(loginId, activity.getPersonCenterPageId());
        }
    }

    @Override
    public Bundle buildArguments() {
        // No arguments need saving, so this returns null.
        return null;
    }

    @Override
    public void onResumeFragment() {
        activity.setTitle(R.string.txt_person_center);
        activity.setTitleFlag(false);
        activity.setTitleSearchVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_GET_USER");
        // The receiver is registered with the activity set in onAttach, which the fragment
        // lifecycle calls before onCreate.
        LocalBroadcastManager.getInstance(activity).registerReceiver(userInfoReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(userInfoReceiver);
        super.onDestroy();
    }
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("net.nornevo.reader.ACTION_GET_USER")) {
                //刷新界面
                avatarView.setImageURI((Uri) null);
                refreshUserInfo();
            }
        }
    };
}

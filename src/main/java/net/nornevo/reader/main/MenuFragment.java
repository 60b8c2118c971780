/*
 * Drawer menu with a header for the current account, a grid of six main tabs, and a day/night
 * theme toggle. A local receiver for the get-user action lives from onCreateView to onDestroyView;
 * it and every onResume reload the header from stored account info. Tab and header taps are passed
 * to MainActivity.switchTab, and the grid is then invalidated so the highlight follows the
 * activity's current index. The theme toggle flips the stored mode, closes the drawer and flags
 * the activity for recreation. The new mode takes effect when initViews reads it again.
 */
package net.nornevo.reader.main;

import android.net.Uri;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AnalyticsEvents;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;

public class MenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = MenuFragment.class.getName();

    private MainActivity activity;
    private GridView gridView;
    private MenuAdapter adapter;
    private ComicSimpleDraweeView avatarView;
    private TextView nickNameView;
    private TextView userNameView;
    private TextView noLoginView;
    private TextView themeText;
    private ImageView themeIcon;
    /**
     * Read once in initViews; grid colours and the toggle's icon and label follow it until the
     * view is built again.
     */
    private int themeMode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log(TAG, "onCreateView");
        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_GET_USER");
        // Registered here and unregistered in onDestroyView, so a view rebuilt later registers the
        // same receiver again.
        LocalBroadcastManager.getInstance(activity).registerReceiver(userReceiver, filter);
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        // An empty listener makes the root clickable, so taps on blank drawer space are consumed
        // instead of reaching views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rootView.findViewById(R.id.comic_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 becomes 1, and any other value becomes 0. The current views are not
                // restyled; the activity is flagged for recreation instead.
                final int mode = AppSettings.getInstance().getThemeMode();
                AppSettings.getInstance().setThemeMode(mode == 0 ? 1 : 0);
                activity.closeDrawer();
                activity.setRecreatePending(true);
            }
        });
        // initViews must run before loadCurrentUser, because showUserInfo writes to the text views
        // that initViews looks up.
        initViews(rootView);
        // With no stored user this returns early and leaves the layout's default visibility;
        // refreshUser in onResume then handles that case.
        loadCurrentUser();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(userReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger2.log(TAG, "onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.log(TAG, "onResume");
        refreshUser();
    }

    /**
     * Unlike loadCurrentUser, this also resets the header when no user is stored: the avatar is
     * cleared and only the login prompt stays visible.
     */
    private void refreshUser() {
        final UserInfo info = AccountHelper.loadUserInfo(activity);
        if (info != null) {
            avatarView.setImageURI(UriUtil.parseUriOrNull(info.avatar));
            showUserInfo(info);
        } else {
            // The cast selects the Uri overload of setImageURI.
            avatarView.setImageURI((Uri) null);
            noLoginView.setVisibility(View.VISIBLE);
            nickNameView.setVisibility(View.GONE);
            userNameView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.log(TAG, "onPause");
    }

    /**
     * One grid entry: a title plus two drawable resource ids, one for the normal state and one for
     * the current tab.
     */
    public class MenuItem {
        String title;
        int normalIcon;
        int selectedIcon;
    }

    private void initViews(View rootView) {
        themeMode = AppSettings.getInstance().getThemeMode();
        avatarView = (ComicSimpleDraweeView) rootView.findViewById(R.id.user_avatar);
        avatarView.setOnClickListener(this);
        nickNameView = (TextView) rootView.findViewById(R.id.user_nick_name);
        nickNameView.setOnClickListener(this);
        userNameView = (TextView) rootView.findViewById(R.id.user_name);
        userNameView.setOnClickListener(this);
        noLoginView = (TextView) rootView.findViewById(R.id.user_no_login);
        noLoginView.setOnClickListener(this);
        gridView = (GridView) rootView.findViewById(R.id.fragment_menu_gridView);
        gridView.setOnItemClickListener(this);
        adapter = new MenuAdapter(activity, buildMenuItems());
        gridView.setAdapter(adapter);
        themeIcon = (ImageView) rootView.findViewById(R.id.comic_theme_icon);
        themeText = (TextView) rootView.findViewById(R.id.comic_theme_text);
        // An analytics event is logged each time the view is built, and its name depends on the
        // mode. Mode 0 shows the night icon and label, and any other mode shows the day ones.
        if (themeMode == 0) {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "closeNightModeInMenu");
            themeIcon.setImageResource(R.drawable.night);
            themeText.setText(R.string.theme_night);
        } else {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "openNightModeInMenu");
            themeIcon.setImageResource(R.drawable.day);
            themeText.setText(R.string.theme_day);
        }
    }

    private void loadCurrentUser() {
        final UserInfo userInfo = AccountHelper.loadUserInfo(activity);
        if (userInfo == null) {
            return;
        }
        showUserInfo(userInfo);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position is used directly as the tab index, so the order in buildMenuItems must
        // match MainActivity's page indices.
        int curIndex = activity.getCurIndex();
        if (position != curIndex) {
            // switchTab gets the old and new index before curIndex is updated. Invalidating the
            // adapter redraws every item so the highlight moves.
            activity.switchTab(curIndex, position);
            activity.setCurIndex(position);
            adapter.notifyDataSetInvalidated();
        } else {
            // Tapping the tab already shown only closes the drawer.
            activity.closeDrawer();
        }
        // Tracked for both branches, including taps on the current tab.
        AnalyticsEvents.trackMainTabClick(position);
    }

    /**
     * Requires the view to have been created, since adapter is only assigned in initViews.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    private List<MenuItem> buildMenuItems() {
        final List<MenuItem> menuItems = new ArrayList<>();
        // Each icon is resolved through the activity's current theme, so entries get the drawables
        // for the active theme.
        final Resources.Theme theme = activity.getTheme();

        MenuItem item;
        item = new MenuItem();
        item.title = getString(R.string.slide_menu_homepage);
        item.normalIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_comics);
        item.selectedIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_comics_reversal);
        menuItems.add(item);

        item = new MenuItem();
        item.title = getString(R.string.slide_menu_bookshelf);
        item.normalIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_shelf);
        item.selectedIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_shelf_reversal);
        menuItems.add(item);

        item = new MenuItem();
        item.title = getString(R.string.slide_menu_favorite);
        item.normalIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_collection);
        item.selectedIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_collection_reversal);
        menuItems.add(item);

        item = new MenuItem();
        item.title = getString(R.string.slide_menu_history);
        item.normalIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_history);
        item.selectedIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_history_reversal);
        menuItems.add(item);

        item = new MenuItem();
        item.title = getString(R.string.slide_menu_download);
        item.normalIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_download);
        item.selectedIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_download_reversal);
        menuItems.add(item);

        item = new MenuItem();
        item.title = getString(R.string.slide_menu_setting);
        item.normalIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_setting);
        item.selectedIcon = NightModeUtils.getThemeResourceId(theme, R.attr.fragment_menu_btn_setting_reversal);
        menuItems.add(item);

        return menuItems;
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates its own layout and never uses
     * the default one.
     */
    public class MenuAdapter extends ArrayAdapter<MenuItem> {

        public MenuAdapter(Context context, List<MenuItem> menuItems) {
            super(context, 0, menuItems);
        }

        class MenuItemViewHolder {
            TextView titleView;
            ComicSimpleDraweeView iconView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuItemViewHolder holder;
            // Child views are looked up only for a freshly inflated row; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_main_menu, parent, false);
                holder = new MenuItemViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.fragment_menu_grid_item_tv);
                holder.iconView = (ComicSimpleDraweeView) convertView.findViewById(R.id.fragment_menu_grid_item_btn);
                convertView.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) convertView.getTag();
            }

            final MenuItem item = getItem(position);
            holder.titleView.setText(item.title);
            GenericDraweeHierarchy hierarchy = holder.iconView.getHierarchy();
            // The current tab gets its selected icon and highlight colour. Mode 0 uses fixed
            // colour literals, and any other mode uses night colours from resources.
            if (position == activity.getCurIndex()) {
                if (themeMode == 0) {
                    holder.titleView.setTextColor(0xFFE96852);
                } else {
                    holder.titleView.setTextColor(getResources().getColor(R.color.theme_title_text_color_night));
                }
                // The icon is applied as the drawee's placeholder image, not loaded from a URI.
                hierarchy.setPlaceholderImage(item.selectedIcon);
            } else {
                if (themeMode == 0) {
                    holder.titleView.setTextColor(0xFFffffff);
                } else {
                    holder.titleView.setTextColor(getResources().getColor(R.color.theme_content_text_and_divider_color_night));
                }
                hierarchy.setPlaceholderImage(item.normalIcon);
            }
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // All four header views lead to the same action, whatever login state they show.
            case R.id.user_avatar:
            case R.id.user_nick_name:
            case R.id.user_name:
            case R.id.user_no_login:
                toggleLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the login page when no user is stored and the person centre page otherwise. This
     * method does not call setCurIndex; it only redraws the grid and closes the drawer.
     */
    private void toggleLogin() {
        final UserInfo userInfo = AccountHelper.loadUserInfo(activity);
        if (userInfo == null) {
            activity.switchTab(activity.getCurIndex(), activity.getLoginPageId());
        } else {
            activity.switchTab(activity.getCurIndex(), activity.getPersonCenterPageId());
        }
        adapter.notifyDataSetInvalidated();
        activity.closeDrawer();
    }

    /**
     * A missing nickname falls back to a placeholder string. The header shows the signed-in state
     * only when an email is available; with a nickname but no email, the login prompt is shown
     * instead.
     */
    private void showUserInfo(UserInfo info) {
        if (info != null) {
            if (AppUtils.isNullOrNotAvailable(info.nickName)) {
                nickNameView.setText(R.string.menu_setting_nick);
            } else {
                nickNameView.setText(info.nickName);
            }
        }
        if (info != null && !AppUtils.isNullOrNotAvailable(info.email)) {
            noLoginView.setVisibility(View.GONE);
            nickNameView.setVisibility(View.VISIBLE);
            userNameView.setVisibility(View.VISIBLE);
            userNameView.setText(info.email);
        } else {
            userNameView.setVisibility(View.GONE);
            nickNameView.setVisibility(View.GONE);
            noLoginView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the header each time the get-user action arrives. The action check repeats the
     * filter used at registration.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("net.nornevo.reader.ACTION_GET_USER")) {
                refreshUser();
            }
        }
    };
}

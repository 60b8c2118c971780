/*
 * Shows the profile of the user behind a Comment: a header, and below it three tabs whose pages
 * swap inside one child container. On a fresh start it reads the comment from its arguments, adds
 * the page for the current tab, and requests the user's info. The callbacks of that request parse
 * the JSON into userCommon and refresh the header. On restore it reads the comment, tab index,
 * per-tab snapshots and userCommon back, using the same keys that buildArguments and
 * onSaveInstanceState write. Child pages report scrolling through onScrollChanged, which moves the
 * header and tabs.
 */
package net.nornevo.reader.account.userinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nineoldandroids.view.ViewHelper;
import com.facebook.common.util.UriUtil;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.base.UserInfoTab;
import net.nornevo.reader.main.navigations.comicdetails.ComicDetailsPage;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.model.userdetails.UserCommon;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.Logger2;

public class UserDetailsFragment extends SavedFragment {

    private Comment comment;
    private UserCommon userCommon;

    /**
     * Holds the last clamped offset passed to scrollTo.
     */
    private int scrollY;
    /**
     * Header height in pixels. It sets the top margin of the background, and together with
     * tabHeight it sets the largest scroll offset.
     */
    private int flexibleSpaceHeight;
    private int tabHeight;
    private FragmentManager childFragmentManager;

    @Bind(R.id.user_info_list_tabs)
    TabLayout mTabLayout;

    @Bind(R.id.user_info_main_lay)
    View user_info_main_lay;

    @Bind(R.id.user_info_animator)
    ViewAnimator user_info_animator;

    @Bind(R.id.user_info_layout)
    ViewGroup user_info_layout;

    @Bind(R.id.user_info_avatar)
    ComicSimpleDraweeView user_info_avatar;

    @Bind(R.id.user_info_name)
    TextView user_info_name;

    @Bind(R.id.user_info_sex_and_location)
    TextView user_info_sex_and_location;

    @Bind(R.id.user_info_signature)
    TextView user_info_signature;

    @Bind(R.id.comic_details_empty)
    View comic_details_empty;

    @Bind(R.id.comic_details_loading)
    View comic_details_loading;

    @Bind(R.id.user_details_bg)
    View user_details_bg;

    @Bind(R.id.user_info_sex_icon)
    ImageView user_info_sex_icon;

    /**
     * Holds the page added or switched in most recently. updateUserViews calls setUserVisible on
     * it when asked to update visibility.
     */
    private ComicDetailsPage currentFragment;
    /**
     * Stores one snapshot per tab, keyed by tab position. A tab's entry is filled in only when
     * that tab is left.
     */
    private SparseArray<MainActivity.ComicSavedState> savedStates = new SparseArray<>();
    /**
     * Index of the tab whose page is shown. It starts at 2, so the third of the three tabs opens
     * first.
     */
    private int fragmentNum = 2;
    private int containerId = R.id.user_info_comments;

    /**
     * Started lazily, and reset to null by every method that commits it, so the next change begins
     * a fresh transaction.
     */
    private FragmentTransaction pendingTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.childFragmentManager = getChildFragmentManager();
        // Read in onCreate because applyLayoutMargins, which onCreateView runs, already needs it.
        this.flexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.userinfo_flexible_space_image_height);
    }


    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comic_user_info, container, false);
        ButterKnife.bind(this, view);
        // Child 2 stays on screen until updateUserViews shows child 0 (user loaded) or child 1 (no
        // user).
        user_info_animator.setDisplayedChild(2);

        this.tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);

        Bundle bundle = getArguments();
        if (savedInstanceState == null) {
            this.comment = (Comment) bundle.getSerializable("comment");
            if (comment == null) {
                // Without a comment there is no user to look up. The fragment backs out and
                // returns no view, so margins and tabs are never set up.
                handleBackPress();
                return null;
            }
            // Must run before loadUserInfo, because the load callback reaches
            // updateUserViews(true, ...), and that calls currentFragment.setUserVisible.
            initCommentsFragment();
            loadUserInfo();
            // Once the tabs have been laid out, puts the header and tabs back at the unscrolled
            // position.
            ScrollUtils.addOnGlobalLayoutListener(mTabLayout, new Runnable(){

                @Override
                public void run() {
                    applyScrollOffset(0, false);
                }});
        } else {
            // Saved state is preferred. If it carries no comment, the values come from the
            // arguments bundle, which buildArguments fills under the same four keys.
            this.comment = (Comment) savedInstanceState.get("comment");
            if (comment != null) {
                fragmentNum = savedInstanceState.getInt("fragmentNum");
                savedStates = savedInstanceState.getSparseParcelableArray("lines");
                this.userCommon = (UserCommon) savedInstanceState.getSerializable("userCommon");
            } else {
                comment = (Comment) bundle.get("comment");
                fragmentNum = bundle.getInt("fragmentNum");
                savedStates = bundle.getSparseParcelableArray("lines");
                this.userCommon = (UserCommon) bundle.getSerializable("userCommon");
            }
            // doUpdateVisible is false because this path neither calls initCommentsFragment nor
            // assigns currentFragment.
            updateUserViews(false, true);
        }
        applyLayoutMargins();
        return view;
    }

    public UserCommon getUserCommon() {
        return userCommon;
    }

    private void initCommentsFragment() {
        if (this.pendingTransaction == null)
            this.pendingTransaction = childFragmentManager.beginTransaction();
        // Builds the page for fragmentNum from a fresh snapshot. It is added, not replaced, under
        // the tag "user comments".
        currentFragment = UserInfoTab.restoreTab(new MainActivity.ComicSavedState(fragmentNum));
        this.pendingTransaction.add(containerId, currentFragment, "user comments");
        this.pendingTransaction.commitAllowingStateLoss();
        this.pendingTransaction = null;
    }


    private void applyLayoutMargins() {
        ((ViewGroup.MarginLayoutParams) user_details_bg.getLayoutParams()).setMargins(0, flexibleSpaceHeight, 0, 0);
        setupTabs();
    }

    /**
     * The indicator height is zero, so the selected tab is marked only by setting its text view as
     * selected.
     */
    private void setupTabs() {
        mTabLayout.setSelectedTabIndicatorHeight(0);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        List<String> titls = new ArrayList<>();
        titls.add("他在看");
        titls.add("收藏");
        titls.add("点评");
        for (int i = 0; i < titls.size(); i++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            final View view = inflater.inflate(R.layout.comic_details_tabs_item, null);
            TextView textView = (TextView) view.findViewById(R.id.tab_text);
            textView.setText(titls.get(i));
            tab.setCustomView(view);
            tab.setTag(textView);
            mTabLayout.addTab(tab);
            // The tab is selected inside the loop, before the listener below is installed, so this
            // first selection does not trigger a page switch.
            if (i == fragmentNum) {
                tab.select();
            }
        }
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((TextView) tab.getTag()).setSelected(false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (pendingTransaction == null)
                    pendingTransaction = childFragmentManager.beginTransaction();
                if (!mainActivity.isFinishing()) {
                    ComicDetailsPage fragment = (ComicDetailsPage) childFragmentManager.findFragmentById(containerId);
                    if (fragment != null) {
                        // The outgoing page's instance state, its arguments and its page index are
                        // bundled into one snapshot.
                        Bundle bundle = fragment.buildArguments();
                        MainActivity.ComicSavedState savedState = new MainActivity.ComicSavedState(childFragmentManager.saveFragmentInstanceState(
                                fragment), bundle, fragment.getPageIndex());
                        // Must happen before fragmentNum is updated below, so the snapshot is
                        // stored under the tab being left. Example: moving from tab 2 to tab 0
                        // stores the snapshot at 2, then restores entry 0, or uses a fresh
                        // ComicSavedState(0) if there is none.
                        savedStates.put(fragmentNum, savedState);
                    }
                    MainActivity.ComicSavedState savedState = savedStates.get(position);
                    if (savedState == null) {
                        savedState = new MainActivity.ComicSavedState(position);
                    }
                    // A snapshot whose page returned null arguments gets an empty Bundle here, so
                    // restoreTab always receives a non-null args value.
                    if (savedState.args == null)
                        savedState.args = new Bundle();
                    currentFragment = UserInfoTab.restoreTab(savedState);
                    switchFragment(currentFragment, false, false);
                    fragmentNum = position;
                    ((TextView) tab.getTag()).setSelected(true);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    /**
     * Any pending transaction is reused. Animations are set only when animated is true, and right
     * picks the right-enter/left-exit pair instead of the mirrored one. The page is tagged with
     * the label of its page index.
     */
    public void switchFragment(ComicDetailsPage targetFragment, boolean animated, boolean right) {
        if (this.pendingTransaction == null)
            this.pendingTransaction = childFragmentManager.beginTransaction();
        if (animated) {
            int enterAni = right ? R.anim.transition_right_enter : R.anim.transition_left_enter;
            int exitAni = right ? R.anim.transition_left_exit : R.anim.transition_right_exit;
            this.pendingTransaction.setCustomAnimations(enterAni, exitAni);
        }
        this.pendingTransaction.replace(containerId, targetFragment, UserInfoTab.labelOf(targetFragment.getPageIndex()));
        this.pendingTransaction.commitAllowingStateLoss();
        this.pendingTransaction = null;
        try {
            // Runs the commit at once, so findFragmentById(containerId) in onScrollChanged and in
            // the next tab switch already sees the new page. An IllegalStateException is printed
            // and swallowed.
            childFragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }



    private void loadUserInfo() {
        UserApi.resolveUserInfo(getContext(), comment.getUser_id(), new UserApi.ResultCallback() {
            @Override
            public void onSuccess(String jsonContent) {
                onUserLoaded(jsonContent, true);
            }

            @Override
            public void onComplete(UserApi.ApiResponse error) {
                // Passes null content. parseUser ignores empty content, so any userCommon parsed
                // earlier stays, and the page is told it is not visible.
                onUserLoaded(null, false);
            }
        });
    }

    private void updateUserViews(boolean doUpdateVisible, boolean userVisible) {
        if (userCommon == null) {
            user_info_animator.setDisplayedChild(1);
        } else {
            // currentFragment must already be set when this is true; the load path guarantees that
            // by calling initCommentsFragment first.
            if (doUpdateVisible)
                currentFragment.setUserVisible(userVisible);
            applyScrollOffset(0, false);
            user_info_animator.setDisplayedChild(0);
            user_info_avatar.loadImage(UriUtil.parseUriOrNull(userCommon.getAvatar()), user_info_main_lay, this);
            user_info_name.setText(userCommon.getNick_name());
            updateGender();
            // The introduction is shown with six leading spaces as an indent.
            user_info_signature.setText("      " + userCommon.getIntroduction());
        }
    }

    private void updateGender() {
        // An empty gender leaves the label and icon unchanged. "MALE" and "FEMALE" are matched
        // ignoring case, and any other value gets the third label and icon.
        if (!TextUtils.isEmpty(userCommon.getGender())) {
            if ("MALE".equalsIgnoreCase(userCommon.getGender())) {
                user_info_sex_and_location.setText("男");
                user_info_sex_icon.setImageResource(R.drawable.icon_gender_male);
            } else if ("FEMALE".equalsIgnoreCase(userCommon.getGender())) {
                user_info_sex_and_location.setText("女");
                user_info_sex_icon.setImageResource(R.drawable.icon_gender_female);
            } else {
                user_info_sex_and_location.setText("保密");
                user_info_sex_icon.setImageResource(R.drawable.icon_gender_secret);
            }
        }
    }

    private void onUserLoaded(String jsonContent, boolean isSuccess) {
        parseUser(jsonContent);
        updateUserViews(true, isSuccess);
    }

    private void parseUser(String jsonContent) {
        if (!TextUtils.isEmpty(jsonContent)) {
            try {
                // Parses with the application's shared ObjectMapper. On an IOException the error
                // is only printed and userCommon keeps its previous value.
                this.userCommon = ComicKongApp.getInstance().getObjectMapper().readValue(jsonContent, UserCommon.class);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    public void onScrollChanged(int y, Scrollable scrollable) {
        Logger2.log("PtrFramelayoutDetails", "scrollY = " + y);
        // The page in the container is cast to ObservableScrollFragment. A page without a view, or
        // without an R.id.scroll view, is ignored.
        ObservableScrollFragment fragment = (ObservableScrollFragment) childFragmentManager.findFragmentById(containerId);
        if (fragment != null) {
            View fragmentView = fragment.getView();
            if (fragmentView == null) {
                return;
            }
            Scrollable fragmentSchrollable = (Scrollable) fragmentView.findViewById(R.id.scroll);
            if (fragmentSchrollable == null) {
                return;
            }
            if (fragmentSchrollable == scrollable) {
                // Only react when the scrolled view belongs to the fragment shown in the container.
                int scrollY = Math.min(y, this.flexibleSpaceHeight - tabHeight);
                applyScrollOffset(scrollY, false);
                scrollTo(scrollY);
            }
        }
    }

    /**
     * The header moves up by scrollY. The tabs sit at flexibleSpaceHeight - tabHeight - scrollY,
     * kept within 0 and that span. With 600 and 100: at 0 the tabs are at 500, just below the
     * header; at 500 they are at 0 and stay pinned. isTabAnimator does not change the result.
     */
    public void applyScrollOffset(int scrollY, boolean isTabAnimator) {
        ViewHelper.setTranslationY(user_info_layout, -scrollY);
        // Move the tabs up with the header, but never above the top
        float tabTranslationY = ScrollUtils.getFloat(-scrollY + flexibleSpaceHeight - tabHeight, 0, flexibleSpaceHeight - tabHeight);
        ViewHelper.setTranslationY(mTabLayout, tabTranslationY);
    }

    private void scrollTo(int scrollY) {
        setScrollY(scrollY);
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    @OnClick(R.id.user_info_title_left)
    void clickLeft() {
        handleBackPress();
    }

    @Override
    public void onResumeFragment() {
    }

    public void putScrollY(int scrollY, Bundle bundle) {
        // A negative offset writes nothing, so any ARG_SCROLL_Y already in the bundle is left as
        // it was.
        if (scrollY >= 0) {
            bundle.putInt("ARG_SCROLL_Y", scrollY);
        }
    }

    public int getFlexibleSpaceHeight() {
        return flexibleSpaceHeight;
    }


    /**
     * Writes the same keys as onSaveInstanceState, so onCreateView can restore from either source.
     */
    @Override
    public Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentNum", fragmentNum);
        bundle.putSparseParcelableArray("lines", savedStates);
        bundle.putSerializable("comment", comment);
        bundle.putSerializable("userCommon", userCommon);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fragmentNum", fragmentNum);
        outState.putSparseParcelableArray("lines", savedStates);
        outState.putSerializable("comment", comment);
        outState.putSerializable("userCommon", userCommon);
    }

}

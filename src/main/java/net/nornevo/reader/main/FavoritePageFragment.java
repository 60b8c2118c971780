/*
 * Hosts the two favourite lists, comic and animation, in a ViewPager kept in step with a
 * two-button RadioGroup, and owns an edit mode shared by both lists. Swiping to a page checks the
 * matching radio and leaves edit mode, while checking a radio moves the pager. The title-bar
 * button installed in onResumeFragment toggles edit mode only on tabs registered through
 * setTabEditable. Each change of edit mode swaps the title button image and is broadcast with
 * ACTION_FAVORITE_EDIT_CHANGED so the list pages can react, and a back press leaves edit mode
 * before anything else.
 */
package net.nornevo.reader.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.favorite.FavoriteFragment;
import net.nornevo.reader.utils.NightModeUtils;

public class FavoritePageFragment extends SavedFragment {

    /**
     * Ordinals double as page positions and as keys of editableTabs: comic is 0, animation is 1.
     */
    public static enum FavoriteTab {
        comic, animation
    }

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private RadioButton comicRadio;
    private RadioButton animationRadio;
    private RadioGroup tabGroup;
    /**
     * Only toggleEditMode and exitEditMode change this, and each change is broadcast to the list
     * pages.
     */
    private boolean editMode = false;
    /**
     * Editable flag per tab index; a tab never passed to setTabEditable reads as false, so the
     * edit button does nothing on it.
     */
    private SparseBooleanArray editableTabs = new SparseBooleanArray(2);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = inflater.inflate(R.layout.fragment_favorite_page, container, false);
        initViews(result);
        return result;
    }

    private void initViews(View contentView) {
        viewPager = (ViewPager) contentView.findViewById(R.id.fragment_favorite_viewpager);
        pagerAdapter = new FavoritePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The radio fields are assigned further down, but this listener only runs once a page is
        // selected, after initViews has returned.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting a page drops edit mode so the new page does not open in it. Checking
                // the radio here also fires the group listener below, which records the tab-click
                // event and asks the pager for the page it is already on.
                exitEditMode();
                if (position == 0) {
                    comicRadio.setChecked(true);
                } else {
                    animationRadio.setChecked(true);
                }
            }
        });
        comicRadio = (RadioButton) contentView.findViewById(R.id.fragment_favorite_page_radio_comic);
        animationRadio = (RadioButton) contentView.findViewById(R.id.fragment_favorite_page_radio_animation);
        tabGroup = (RadioGroup) contentView.findViewById(R.id.fragment_favorite_page_group);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (comicRadio.getId() == checkedId) { // 点击了漫画
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickComicTabForFavPage");
                    // The enum ordinal is the page position, so the comic radio maps to page 0.
                    viewPager.setCurrentItem(FavoriteTab.comic.ordinal());
                } else {
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickAnimationTabForFavPage");
                    viewPager.setCurrentItem(FavoriteTab.animation.ordinal());
                }
            }
        });
    }

    @Override
    public void onResumeFragment() {
        // Installs the edit button each time the page resumes, replacing the left action the
        // activity held before.
        mainActivity.setTitleLeftAction(NightModeUtils.getThemeResourceId(
                mainActivity.getTheme(), R.attr.btn_title_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickEditButtonForFavPage");
                toggleEditMode();
            }
        });
        mainActivity.setTitle(R.string.slide_menu_favorite);
    }

    @Override
    public Bundle buildArguments() {
        // No arguments are kept for this page, so its edit mode is not part of them.
        return null;
    }

    /**
     * tab is a page position, the same as a FavoriteTab ordinal; the flag is read for the current
     * page when the edit button is pressed.
     */
    public void setTabEditable(int tab, boolean editable) {
        editableTabs.put(tab, editable);
    }

    @Override
    public boolean handleBackPress() {
        // While editing, back only leaves edit mode and reports the press as handled.
        if (editMode) {
            exitEditMode();
            return true;
        }
        return super.handleBackPress();
    }

    private void toggleEditMode() {
        // Example: on page 1 with editableTabs holding only 0 as true, get(1) returns false and
        // the press is ignored with no broadcast.
        if (editableTabs.get(viewPager.getCurrentItem())) {
            editMode = !editMode;
            if (editMode) {
                // The title button shows the back image while editing and the edit image
                // otherwise.
                mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),
                        R.attr.btn_title_right_back));
            } else {
                mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),
                        R.attr.btn_title_edit));
            }
            Intent intent = new Intent(FavoriteFragment.ACTION_FAVORITE_EDIT_CHANGED);
            intent.putExtra("isEditMode", editMode);
            mainActivity.sendBroadcast(intent);
        }
    }

    private void exitEditMode() {
        // Guarded so a page change or back press outside edit mode sends no broadcast.
        if (editMode) {
            editMode = false;
            mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),
                    R.attr.btn_title_edit));
            Intent intent = new Intent(FavoriteFragment.ACTION_FAVORITE_EDIT_CHANGED);
            intent.putExtra("isEditMode", editMode);
            mainActivity.sendBroadcast(intent);
        }
    }

    public class FavoritePagerAdapter extends FragmentStatePagerAdapter {

        public FavoritePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new list fragment is built per position; FragmentStatePagerAdapter puts back a
            // destroyed page's saved state when it builds that page again.
            return new FavoriteFragment(position == 0 ? FavoriteTab.comic : FavoriteTab.animation);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two FavoriteTab values and the two radio buttons.
            return 2;
        }
    }
}

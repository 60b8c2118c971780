/*
 * Shows a week of coming animations as a ViewPager of day pages with a row of day radio buttons
 * that stays in step with it. The day-to-list map and the start day come from the arguments or
 * from saved state. Each page is a DailyAnimationsFragment that pulls its own list and the shared
 * Grid/List show type back from this fragment through getAnimationsForDay and getShowType. Tapping
 * the title-bar action flips the show type, and the whole pager is then rebuilt so every page
 * picks up the new layout.
 */
package net.nornevo.reader.main.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.result.ComingAnimationsWeeklyResult;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.navigations.DailyAnimationsFragment;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.NightModeUtils;

/***
 * 一周连载
 *
 * @Name: ComingWeekFragment
 * @Package: net.nornevo.reader.main.more
 */
public class ComingWeekFragment extends SavedFragment {
    /**
     * Key for the selected day index, used in both the arguments and the saved state;
     * WEEK_ANIMATIONS_KEY is read only from the arguments.
     */
    public final static String SELECTED_DAY_KEY = "selday";
    public final static String WEEK_ANIMATIONS_KEY = "weekanimations";

    /**
     * 当前天索引
     */
    private int selectedDay;
    /**
     * 周 表现类型：Grid and list
     */
    private DailyAnimationsFragment.ShowType showType = DailyAnimationsFragment.ShowType.Grid;
    /**
     * 周表示图
     */
    private ViewPager weekPager;
    /**
     * 静态封装 示图加载器
     */
    private PagerAdapter weekAdapter;
    /**
     * 一组 RadioButton
     */
    private  RadioGroup weekGroup;
    /**
     * 按天 动画事件 数据
     */
    private HashMap<Integer, List<ComingAnimationsWeeklyResult>> animationsByDay;

    /**
     * Ids given to the inflated day buttons. The checked-change listener maps an id back to its
     * index here, and that index is both the pager page and selectedDay. It has seven entries, so
     * at most seven buttons can be built.
     */
    private final Integer[] dayButtonIds = {R.id.week_radio_1, R.id.week_radio_2,
            R.id.week_radio_3, R.id.week_radio_4, R.id.week_radio_5, R.id.week_radio_6,
            R.id.week_radio_7};


    /**
     * Day buttons in page order, cleared and refilled each time the view is built. The pager
     * listener checks the button at the selected page's index.
     */
    private final List<RadioButton> dayButtons = new ArrayList<>(7);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        Bundle data = getArguments();
        // On first creation the day and data come from the arguments. On restore they come from
        // the saved state, falling back to the arguments when no map was saved.
        if (savedInstanceState == null) {
            selectedDay = data.getInt(SELECTED_DAY_KEY);
            animationsByDay = (HashMap<Integer, List<ComingAnimationsWeeklyResult>>) data.getSerializable(WEEK_ANIMATIONS_KEY);
        } else {
            // Restored state is read under "news", the key onSaveInstanceState writes; the
            // arguments hold the data under WEEK_ANIMATIONS_KEY.
            animationsByDay = (HashMap<Integer, List<ComingAnimationsWeeklyResult>>) savedInstanceState.getSerializable("news");
            selectedDay = savedInstanceState.getInt(SELECTED_DAY_KEY);
            // The string was written by showType.toString(), which for this enum is the constant
            // name, so valueOf reads it back.
            showType = DailyAnimationsFragment.ShowType.valueOf(savedInstanceState.getString("showType"));
            if (animationsByDay == null) {
                animationsByDay = (HashMap<Integer, List<ComingAnimationsWeeklyResult>>) data.getSerializable(WEEK_ANIMATIONS_KEY);
                selectedDay = data.getInt(SELECTED_DAY_KEY);
            }
        }
        View contentView = inflater.inflate(R.layout.fragment_animation_week_list, parent, false);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View rootView) {
        weekPager = (ViewPager) rootView.findViewById(R.id.week_viewpager);
        // The child fragment manager is used because each page reads its data from this fragment
        // through getParentFragment.
        weekAdapter = new WeekPagerAdapter(getChildFragmentManager());
        weekPager.setAdapter(weekAdapter);
        // Swiping checks the button with the same index. That check in turn fires the group
        // listener below, so the pager, the buttons and selectedDay stay in step.
        weekPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dayButtons.get(position).setChecked(true);
            }
        });
        weekGroup = (RadioGroup) rootView.findViewById(R.id.fragment_week_group);
        LayoutInflater inflater = LayoutInflater.from(ComicKongApp.getInstance());
        int[] weekIds = AppUtils.getWeekIconIds(getActivity());
        // Scans the ids for the checked one and moves the pager to its index; for example,
        // checking R.id.week_radio_3 gives page 2 and selectedDay 2.
        weekGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < dayButtonIds.length; i++) {
                    if (dayButtonIds[i] == checkedId) {
                        weekPager.setCurrentItem(i);
                        selectedDay = i;
                    }
                }
            }
        });
        // onCreateView can run again on the same instance when its view is rebuilt, so old buttons
        // are dropped to keep button indexes matching pages.
        dayButtons.clear();
        for (int i = 0; i < weekIds.length; i++) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.main_week_new_commend_item, weekGroup, false);
            radioButton.setId(dayButtonIds[i]);
            RadioGroup.LayoutParams layout = ((RadioGroup.LayoutParams) radioButton.getLayoutParams());
            // Weight 1 shares the group's width equally among the buttons, and a height of -1 is
            // MATCH_PARENT.
            layout.weight = 1;
            layout.height = -1;
            weekGroup.addView(radioButton);
            dayButtons.add(radioButton);
            // The listener is already set and the button is already in the group, so checking it
            // here also moves the pager to selectedDay.
            if (i == selectedDay) {
                radioButton.setChecked(true);
            }
            radioButton.setText(weekIds[i]);
        }
    }

    /**
     * 获取 当前 展示类型
     *
     * @return
     */
    public DailyAnimationsFragment.ShowType getShowType() {
        return showType;
    }

    /**
     * 封装 动画 数据源
     *
     * @param index
     * @return
     */
    public List<ComingAnimationsWeeklyResult> getAnimationsForDay(int index) {
        // Returns null when no map is loaded or the map has no entry for the index; the page then
        // shows its empty tip.
        if (animationsByDay == null) {
            return null;
        }
        return animationsByDay.get(index);
    }


    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(getString(R.string.slide_menu_coming));
        // The left icon shows the mode a tap switches to: the grid icon while in List mode and the
        // list icon while in Grid mode.
        mainActivity.setTitleLeftAction(showType == DailyAnimationsFragment.ShowType.List ? NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid) : NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showType == DailyAnimationsFragment.ShowType.List) {
                    showType = DailyAnimationsFragment.ShowType.Grid;
                    mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list));
                } else if (showType == DailyAnimationsFragment.ShowType.Grid) {
                    showType = DailyAnimationsFragment.ShowType.List;
                    mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid));
                }
                // Because getItemPosition returns POSITION_NONE, this drops and re-creates every
                // page, and each new page reads the new showType in its onCreateView.
                weekAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 当 Fragment 处于 stopped 的状态时，它将被调用去保存当前 Fragment 状态的代码
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the map lets a restore skip the arguments; onCreateView falls back to them only
        // when this value is null.
        outState.putSerializable("news", animationsByDay);
        /** 当前天 **/
        outState.putInt(SELECTED_DAY_KEY, selectedDay);
        /** 展示类型 **/
        outState.putString("showType", showType.toString());
    }

    @Override
    public Bundle buildArguments() {
        // Supplies no arguments of its own.
        return null;
    }

    /**
     * The page count is the map size, and each page looks up its list with its position as the
     * key, so keys are expected to run from 0 to size - 1.
     */
    public class WeekPagerAdapter extends FragmentStatePagerAdapter {
        public WeekPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The page receives only its index; it fetches its list and show type from this
            // fragment when its view is created.
            return new DailyAnimationsFragment(position);
        }

        @Override
        public int getCount() {
            return animationsByDay == null ? 0 : animationsByDay.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as gone on notifyDataSetChanged, which
            // forces the rebuild the show-type toggle relies on.
            return POSITION_NONE;
        }
    }
}

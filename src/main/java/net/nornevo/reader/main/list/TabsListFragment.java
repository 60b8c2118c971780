/*
 * Splits list content across the tabs of a TabLayout header. Each tab keeps its own item list,
 * ResourcePager and layout-manager scroll state in three parallel lists indexed by tab position.
 * onLoadState builds the tabs from titles and tags and gives each tab a pager whose keys come from
 * buildPageKey(tag, page); on restore it fills the three lists from instance state or fragment
 * arguments. Selecting a tab, by tap or by a horizontal drag or fling on the content, runs
 * switchTab and then restoreTab. onSaveInstanceState and buildArguments write the same four bundle
 * entries that onLoadState reads back.
 */
package net.nornevo.reader.main.list;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.main.more.LoadState;
import net.nornevo.reader.ui.ComicLinearLayout;
import net.nornevo.reader.utils.Logger2;

/**
 * 多标签列表
 */
public abstract class TabsListFragment<E extends Serializable, VH extends ComicListFragment.ComicViewHolder> extends
        BaseListFragment<E, VH> implements TabLayout.OnTabSelectedListener {

    /**
     * Bundle keys shared by onSaveInstanceState, buildArguments and onLoadState; every write site
     * stores all four.
     */
    static final String ARG_TABINDEX = "tabIndex";
    protected static final String ARG_TAB_CONTENTS = "tabContents";
    protected static final String ARG_TAB_PAGES = "tabPages";
    protected static final String ARG_TAB_STATES = "tabStates";

    protected TabLayout tabLayout;

    /**
     * 当前Tab的索引
     */
    protected int selectedTab;

    /**
     * Index i in each of these three lists belongs to the tab at position i, so the lists must
     * stay the same size as the tab count.
     */
    protected List<List<E>> tabContents = new ArrayList<List<E>>();
    protected List<ResourcePager> tabPages = new ArrayList<ResourcePager>();
    protected List<Parcelable> tabStates = new ArrayList<Parcelable>();

    @Override
    protected View createHeaderView(ViewGroup parent) {
        // With tabs disabled there is no header. onLoadState returns early in that case too, so
        // tabLayout stays null and getCurrentTag returns null.
        if (!usesTabs()) {
            return null;
        }
        tabLayout = (TabLayout) LayoutInflater.from(getContext()).inflate(R.layout.list_framework_top_filter, parent, false);
        return tabLayout;
    }

    /**
     * 默认使用分页模式
     */
    protected int getPagingMode() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onLoadState(Bundle savedInstanceState) {
        if (!usesTabs()) {
            return;
        }

        List<String> titles = getTabTitles();
        final List<String> tags = getTabTags();
        // Missing titles or tags, or lists of different lengths (for example 4 titles and 3 tags),
        // hide the tab bar and return before any pager, listener or touch interceptor is set up.
        if (titles == null || tags == null
                || titles.isEmpty() || tags.isEmpty()
                || titles.size() != tags.size()) {
            tabLayout.setVisibility(View.GONE);
            return;
        }

        boolean fromState = false;
        // When tabs are rebuilt from saved state they get no new list entries. The lists come
        // from the instance state if it holds pagers, otherwise from the fragment arguments.
        if (savedInstanceState != null) {
            Bundle bundle = getArguments();
            fromState = true;
            tabPages = ((ParcelList) savedInstanceState.getParcelable(ARG_TAB_PAGES)).items;
            if (tabPages != null) {
                // selectedTab must be restored before the loop, because after the loop it picks
                // which tab to reselect.
                selectedTab = savedInstanceState.getInt(ARG_TABINDEX);
                tabContents = (List<List<E>>) savedInstanceState.getSerializable(ARG_TAB_CONTENTS);
                tabStates = ((ParcelList) savedInstanceState.getParcelable(ARG_TAB_STATES)).items;
            } else {
                selectedTab = bundle.getInt(ARG_TABINDEX);
                tabContents = (List<List<E>>) bundle.getSerializable(ARG_TAB_CONTENTS);
                tabPages = ((ParcelList) bundle.getParcelable(ARG_TAB_PAGES)).items;
                tabStates = ((ParcelList) bundle.getParcelable(ARG_TAB_STATES)).items;
            }
        }
        for (int i = 0; i < titles.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab().setText(titles.get(i));
            final String tag = tags.get(i);
            tab.setTag(tag);
            // 按标签生成每一页的key
            ResourcePager tabPager = new ResourcePager(getPagingMode()) {
                @Override
                protected void loadPage() {
                    setKey(TabsListFragment.this.buildPageKey(tag, currentPage));
                }
            };
            // On a fresh start each list grows by one entry per tab, in tab order. The items list
            // starts empty, so restoreTab refreshes a tab the first time it is selected.
            if (!fromState) {
                tabContents.add(new ArrayList<E>());
                tabStates.add(null);
                tabPages.add(tabPager);
            } else {
                // a pager rebuilt from a parcel keeps its position but not its key building
                tabPages.set(i, tabPager.resume(tabPages.get(i)));
            }
            tabLayout.addTab(tab);
        }
        if (fromState) {
            // Assumes the restored index is smaller than the number of tabs just added.
            tabLayout.getTabAt(selectedTab).select();
        }

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Attached only after the tabs are built and the restored tab is selected, so those
        // selections do not reach onTabSelected or switchTab.
        tabLayout.setOnTabSelectedListener(this);


        // Turns horizontal swipes on the content into tab switches while leaving vertical
        // scrolling to the list. The fling callback and the move handling share the scrolled and
        // moved flags.
        contentLayout.setInterceptor(new ComicLinearLayout.EmptyTouchHandler() {
            private float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            private float moveSlop = getContext().getResources().getDimension(R.dimen.comic_list_touch_slop);
            // scrolled means a tab switch already happened in this gesture, and moved means the
            // gesture was judged vertical. ACTION_DOWN clears both, so one gesture switches tabs
            // at most once.
            private boolean scrolled;
            private boolean moved;
            private float downX;
            private float downY;
            private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    Logger2.e("TabsListFragment", "velocityX = " + velocityX);
                    // Fling velocity is in pixels per second, so a horizontal fling at 400 or
                    // slower, or one after a switch or a vertical move, is passed on untouched.
                    if (scrolled || moved || Math.abs(velocityX) <= 400) {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                    Logger2.e("TabsListFragment", "velocityX = " + velocityX + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    scrolled = true;
                    int position = tabLayout.getSelectedTabPosition();
                    // A positive velocity (finger moving right) selects the previous tab and a
                    // negative one the next, both wrapping around the ends.
                    if (velocityX > 0) {
                        tabLayout.getTabAt(nextTabPosition(false, position, tabLayout.getTabCount())).select();
                    } else {
                        tabLayout.getTabAt(nextTabPosition(true, position, tabLayout.getTabCount())).select();
                    }
                    return true;

                }
            };
            private GestureDetectorCompat detector = new GestureDetectorCompat(getContext(), gestureListener);

            @Override
            public boolean onInterceptTouch(MotionEvent event) {
                Logger2.e("TabsListFragment", "onInterceptTouchEvent");
                // The detector sees every event first; when the fling callback switches tabs it
                // returns true and the event is intercepted at once.
                boolean intercept = detector.onTouchEvent(event);
                if (intercept) {
                    return intercept;
                }
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        scrolled = moved = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!moved) {
                            float dx = event.getX();
                            float dy = event.getY();
                            float x = dx - downX;
                            Logger2.e("TabsListFragment", "distanceX = " + x);
                            // Vertical travel beyond twice the system touch slop marks the gesture
                            // vertical and stops any tab switch for it, including a later fling.
                            // With a slop of 8 px the limit is 16 px. The vertical test runs
                            // first, so it wins when both distances are large.
                            if (Math.abs(dy - downY) > touchSlop * 2) {
                                // 优先给上下滚动
                                moved = true;
                            } else if (!scrolled && Math.abs(x) > moveSlop) {
                                Logger2.e("TabsListFragment", "move");
                                // Horizontal travel past the comic_list_touch_slop dimension
                                // switches once. Dragging right (x > 0) goes to the previous tab
                                // and dragging left to the next, and this move event is
                                // intercepted.
                                scrolled = true;
                                int position = tabLayout.getSelectedTabPosition();
                                if (x > 0) {
                                    tabLayout.getTabAt(nextTabPosition(false, position, tabLayout.getTabCount())).select();
                                } else {
                                    tabLayout.getTabAt(nextTabPosition(true, position, tabLayout.getTabCount())).select();
                                }
                                intercept = true;
                            }
                        }
                        break;
                }
                return intercept;
            }
        });
    }

    /**
     * isLeft steps forward by one and otherwise back by one, wrapping at both ends. With 4 tabs,
     * old 3 and isLeft give 0, and old 0 without isLeft gives 3.
     */
    private int nextTabPosition(boolean isLeft, int oldPosition, int tabCount) {
        int position = isLeft ? oldPosition + 1 : oldPosition - 1;
        if (position > tabCount - 1) {
            position = 0;
        } else if (position < 0) {
            position = tabCount - 1;
        }
        Logger2.e("TabsListFragment", "position = " + position + ", oldPosition = " + oldPosition);
        return position;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Logger2.e("TabsListFragment", "tag = " + tab.getTag());
        // 切换标签
        switchTab(tab.getPosition());
        restoreTab();
    }

    /**
     * The order matters here. The outgoing tab's items, pager and scroll state are stored under
     * the old selectedTab before it changes. Only then are pager and items swapped for the new
     * tab's.
     */
    private void switchTab(int newTab) {
        // 切换的时候取消老的请求.
        ComicKongApp.getInstance().getRequestQueue().cancelAll(getVolleyTag());
        // Resets the base class's clickLocked and enabled fields so the incoming tab does not
        // inherit the outgoing tab's locked state.
        clickLocked = false;
        enabled = true;
        // 加载中切换Tab时隐藏加载状态
        if (listState == LoadState.Loading) {
            listState = LoadState.Gone;
            notifyAdapterChanged();
        }
        // Ends a running pull-to-refresh so its indicator does not stay on the new tab.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.refreshComplete();
        }

        // 保存当前Tab
        tabContents.set(selectedTab, items);
        tabPages.set(selectedTab, pager);
        // The outgoing tab's scroll position comes from the layout manager. restoreTab reapplies
        // it only when that tab has items.
        tabStates.set(selectedTab, recyclerView.getLayoutManager().onSaveInstanceState());

        // 切换到新的Tab
        selectedTab = newTab;

        // The base class's pager and items fields now refer to the entries held for the new tab.
        pager = tabPages.get(selectedTab);
        items = tabContents.get(selectedTab);
    }

    /**
     * 当前标签的tag
     */
    protected String getCurrentTag() {
        String tag = null;
        // Returns null before any tab exists.
        if (tabLayout != null && tabLayout.getTabCount() != 0) {
            // Reads the tag by the stored selectedTab, not by the TabLayout's own selected
            // position.
            tag = (String) tabLayout.getTabAt(selectedTab).getTag();
        }
        return tag;
    }

    private void restoreTab() {
        // Clears loading first. A tab with null or empty items scrolls to the top and
        // auto-refreshes; otherwise its items are redrawn and any saved scroll state is reapplied.
        loading = false;
        if (items == null || items.isEmpty()) {
            // 没有内容时重新加载
            recyclerView.scrollToPosition(0);
            autoRefresh();
        } else {
            setLoading(true);
            notifyAdapterChanged();
            Parcelable state = tabStates.get(selectedTab);
            if (state != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(state);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    protected List<String> getTabTitles() {
        // Tab titles come from the tabs string array, which must have as many entries as
        // getTabTags returns (four here), or onLoadState hides the tab bar.
        return Arrays.asList(getResources().getStringArray(R.array.tabs));
    }

    protected List<String> getTabTags() {
        // Tags in the same order as the titles; each tag is passed to buildPageKey and stored on
        // its tab.
        List<String> list = new ArrayList<String>();
        list.add("last_updated");
        list.add("score");
        list.add("rank");
        list.add("status");
        return list;
    }

    @Override
    public Bundle buildArguments() {
        // Adds the same four entries as onSaveInstanceState to the base arguments, or to a new
        // bundle. onLoadState falls back to these when the instance state holds no pager list.
        Bundle bundle = super.buildArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt(ARG_TABINDEX, selectedTab);
        // The cast gives the Bundle a Serializable value and relies on tabContents being an
        // ArrayList.
        bundle.putSerializable(ARG_TAB_CONTENTS, (ArrayList<List<E>>)tabContents);
        bundle.putParcelable(ARG_TAB_PAGES, new ParcelList<ResourcePager>(tabPages));
        bundle.putParcelable(ARG_TAB_STATES, new ParcelList<Parcelable>(tabStates));
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_TABINDEX, selectedTab);
        outState.putSerializable(ARG_TAB_CONTENTS, (ArrayList<List<E>>) tabContents);
        outState.putParcelable(ARG_TAB_PAGES, new ParcelList<ResourcePager>(tabPages));
        outState.putParcelable(ARG_TAB_STATES, new ParcelList<Parcelable>(tabStates));
    }

    protected boolean usesTabs() {
        return true;
    }

    /**
     * Called from each tab pager's loadPage with that tab's tag and the pager's currentPage; the
     * result becomes the pager's key.
     */
    protected abstract String buildPageKey(String tag, int page);

    /**
     * Wraps a list so it fits in a Bundle as one Parcelable. It writes the count and then each
     * element with writeParcelable, and reading mirrors that order. A null or empty list writes 0
     * and reads back as an empty list, and null elements such as unsaved scroll states come back
     * as null.
     */
    public static class ParcelList<V extends Parcelable> implements Parcelable {
        List<V> items;

        private ParcelList(Parcel in) {
            int size = in.readInt();
            items = new ArrayList<V>();
            if(size < 1) return;
            for (int i = 0; i < size; i++) {
                // Elements are read with the class loader of ParcelList.
                V item = in.readParcelable(getClass().getClassLoader());
                items.add(item);
            }
        }

        public ParcelList(List<V> items) {
            this.items = items;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            if(items == null || items.size() == 0) {
                parcel.writeInt(0);
                return;
            }

            int size = items.size();
            parcel.writeInt(size);

            for (int j = 0; j < size; j++) {
                parcel.writeParcelable(items.get(j), i);
            }
        }

        public static final Creator<ParcelList> CREATOR = new Creator<ParcelList>() {
            public ParcelList createFromParcel(Parcel in) {
                return new ParcelList(in);
            }

            public ParcelList[] newArray(int size) {
                return new ParcelList[size];
            }
        };
    }
}

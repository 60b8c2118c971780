/*
 * Lists the reading sites (resources) of the online comic held by the parent NetBookInfoFragment,
 * in a scroll-observing list that shares a collapsing header with that parent. The list gets a
 * header spacer as tall as the parent's flexible space, and tapping a row opens the episode-list
 * page for that resource. The list's scroll Y is saved under "ARG_SCROLL_Y" and restored after
 * layout. Position changes are passed to the parent through updateScrollPosition. The view
 * animator shows child 0 for the list and child 1 for the empty state.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.Resource;

public class ResourcesComicDetailsFragment extends ObservableScrollFragment<ObservableListView> {
    private NetBookInfoFragment bookInfoFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParentFragment is cast without a check, so this fragment must sit inside a
        // NetBookInfoFragment; setupList, loadResources and buildArguments all depend on this
        // reference.
        bookInfoFragment = ((NetBookInfoFragment) getParentFragment());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comic_details_net_bookinfo_resource, container, false);
        ButterKnife.bind(this, rootView);

        // setupList runs before loadResources because it adds the header view, which older
        // ListView versions accept only before setAdapter, and it registers the scroll callbacks.
        setupList();
        loadResources(savedInstanceState);

        return rootView;
    }

    @Bind(R.id.scroll)
    ObservableListView mListViewInScroll;
    @Bind(R.id.site_animator)
    ViewAnimator mViewAnimator;
    @Bind(R.id.fragment_root)
    ViewGroup fragment_root;
    @Bind(R.id.site_empty)
    View site_empty;

    /**
     * 设置资源列表
     */
    private void setupList() {
        TextView emptyView = new TextView(getContext());
        emptyView.setText(R.string.prompt_no_site);
        mListViewInScroll.setEmptyView(emptyView);

        mListViewInScroll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header spacer, so position 0 is the header; the wrapping
                // header adapter returns null for it, and the null check skips it.
                Resource resource = (Resource) parent.getAdapter().getItem(position);
                if (resource != null) {
                    Bundle bundle = new Bundle();
                    // A resource without its own comicId takes the parent comic's id before it is
                    // passed on, so the episode-list page gets an id.
                    if (TextUtils.isEmpty(resource.comicId)) {
                        resource.comicId = bookInfoFragment.getComic().comicId;
                    }
                    bundle.putSerializable("resource", resource);
                    mainActivity.addPage(PageType.ONLINEEPLIST.getCode(), bundle);
                }
            }
        });

        mListViewInScroll.setTouchInterceptionViewGroup(fragment_root);

        // Add flexible_space_view to the very top of the ListView
        View view = new View(getActivity());
        // The spacer is as tall as the parent's flexible space, so the first real row starts just
        // below the header area.
        int flexibleSpaceImageHeight = bookInfoFragment.getFlexibleSpaceHeight();
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight));
        view.setClickable(true);
        mListViewInScroll.addHeaderView(view);

        // The empty-state view is pushed down by the same height so the header does not cover it.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) site_empty.getLayoutParams();
        layoutParams.setMargins(
                0,
                bookInfoFragment.getFlexibleSpaceHeight(),
                0,
                0
        );

        mListViewInScroll.setScrollViewCallbacks(this);
    }

    @Override
    public Bundle buildArguments() {
        Bundle args = new Bundle();
        bookInfoFragment.putScrollY(mListViewInScroll.getCurrentScrollY(), args);
        return args;
    }

    public void loadResources(Bundle scrollState) {
        if (hasActivity()) {
            OnlineComic comic = bookInfoFragment.getComic();
            // A null comic, a null resource list or an empty one all lead to the empty-state
            // child.
            if (comic != null && comic.resources != null && !comic.resources.isEmpty()) {
                mListViewInScroll.setAdapter(new ResourceAdapter(mainActivity, comic.resources));
                restoreScrollPosition(scrollState);
                mViewAnimator.setDisplayedChild(0);
            } else {
                // After layout, the parent's header is reset to scroll position 0, because there
                // is no list to scroll.
                ScrollUtils.addOnGlobalLayoutListener(mListViewInScroll, new Runnable() {
                    @Override
                    public void run() {
                        updateScrollPosition(0, fragment_root);
                    }
                });
                mViewAnimator.setDisplayedChild(1);
            }
        }
    }

    @Override
    public void setUserVisible(boolean isVisibleToUser) {
        // Rebuilds the list on every visibility change, whether shown or hidden, without restoring
        // a saved scroll position.
        loadResources(null);
    }

    private void restoreScrollPosition(Bundle scrollState) {
        int scrollY = 0;
        Bundle args = getArguments();
        // A saved-instance bundle takes precedence over the fragment arguments, and with neither
        // the list goes to 0. For example, a state of 240 and arguments of 100 restore 240.
        if (scrollState != null && scrollState.containsKey("ARG_SCROLL_Y")) {
            scrollY = scrollState.getInt("ARG_SCROLL_Y", 0);
        } else if (args != null && args.containsKey("ARG_SCROLL_Y")) {
            scrollY = args.getInt("ARG_SCROLL_Y", 0);
        }

        final int targetScrollY = scrollY;
        ScrollUtils.addOnGlobalLayoutListener(mListViewInScroll, new Runnable() {
            @Override
            public void run() {
                updateScrollPosition(targetScrollY, fragment_root);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mListViewInScroll.getCurrentScrollY() >= 0) {
            outState.putInt("ARG_SCROLL_Y", mListViewInScroll.getCurrentScrollY());
        }
    }

    @Override
    public void onScrollChanged(int scrollY, int previousScrollY) {
        View view = getView();
        if (view == null) {
            return;
        }

        ObservableListView listView = (ObservableListView) view.findViewById(R.id.scroll);
        if (listView == null) {
            return;
        }

        View firstVisibleChild = listView.getChildAt(0);
        if (firstVisibleChild != null) {
            int position = 0;
            int offset = scrollY;
            // When scrolling down, scrollY is split into a row index and an offset, using the
            // first visible row's height as the row size. With 100 px rows, scrollY 250 gives
            // position 2 and offset 50. Otherwise the position stays 0 and the whole scrollY is
            // used as the offset from the top.
            if (previousScrollY < scrollY) {
                int itemHeight = firstVisibleChild.getHeight();
                position = scrollY / itemHeight;
                offset = scrollY % itemHeight;
            }
            listView.setSelectionFromTop(position, -offset);
        }
    }

    @Override
    protected void updateScrollPosition(int scrollPosition, View realContent) {
        int flexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);

        // transfer current Y position to BookInfoFragment
        NetBookInfoFragment bookInfoFragment = (NetBookInfoFragment) getParentFragment();
        // Only passes the position to the parent NetBookInfoFragment, which moves its header;
        // nothing happens when there is no parent.
        if (bookInfoFragment != null)
            bookInfoFragment.onScrollChanged(scrollPosition, (ObservableListView) realContent.findViewById(R.id.scroll));
    }

    private class ResourceAdapter extends ArrayAdapter<Resource> {
        public ResourceAdapter(Context context, List<Resource> resources) {
            super(context, 0, resources);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated and its two TextViews are cached in a
            // ViewHolder tag only when convertView is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_site_list, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.lastUpdateView = (TextView) convertView.findViewById(R.id.last_update);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Resource resource = getItem(position);
            // An empty or null site name or episode name is shown as blank text, so a recycled row
            // does not keep the previous resource's text.
            if (TextUtils.isEmpty(resource.siteName)) {
                holder.nameView.setText("");
            } else {
                holder.nameView.setText(resource.siteName);
            }
            if (TextUtils.isEmpty(resource.maxEpisodeName)) {
                holder.lastUpdateView.setText("");
            } else {
                holder.lastUpdateView.setText(resource.maxEpisodeName);
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView lastUpdateView;
        }
    }

}

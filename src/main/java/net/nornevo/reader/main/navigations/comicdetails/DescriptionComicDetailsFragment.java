/*
 * Fills the description tab of the comic details page and keeps its scroll in step with the parent
 * NetBookInfoFragment. The view gets a spacer as tall as the parent's header, and the start offset
 * comes from saved state or else from the arguments. Once the view is laid out, the scroll view
 * jumps to that offset and reports it to the parent. Scroll positions go back out through the
 * parent's putScrollY, both in buildArguments and in onSaveInstanceState.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;
import net.nornevo.reader.model.OnlineComic;

/**
 * 简介 tab inside NetBookInfoFragment: the comic's description below the parent's flexible header.
 * Like the other tabs it reports its scroll position to the parent.
 */
public class DescriptionComicDetailsFragment extends ObservableScrollFragment<ObservableScrollView> {

    private NetBookInfoFragment bookInfoFragment;
    private ObservableScrollView scrollView;
    private TextView descriptionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires this fragment to be hosted as a child of NetBookInfoFragment.
        // onCreateView uses this reference, so it must be set here first.
        bookInfoFragment = (NetBookInfoFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.comic_details_net_bookinfo_description, container, false);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        descriptionView = (TextView) rootView.findViewById(R.id.comic_details_description);
        // Transparent spacer as tall as the parent's header, so the text starts below it.
        rootView.findViewById(R.id.comic_details_description_spacer).getLayoutParams().height =
                bookInfoFragment.getFlexibleSpaceHeight();
        // Lets the scroll view hand drags over to the root layout through the observable-scroll
        // library's touch interception.
        scrollView.setTouchInterceptionViewGroup((ViewGroup) rootView.findViewById(R.id.fragment_root));
        scrollView.setScrollViewCallbacks(this);
        bindDescription();

        int scrollY = 0;
        Bundle args = getArguments();
        // Saved state wins over the arguments; with neither, the tab opens at 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(NetBookInfoFragment.ARG_SCROLL_Y)) {
            scrollY = savedInstanceState.getInt(NetBookInfoFragment.ARG_SCROLL_Y, 0);
        } else if (args != null && args.containsKey(NetBookInfoFragment.ARG_SCROLL_Y)) {
            scrollY = args.getInt(NetBookInfoFragment.ARG_SCROLL_Y, 0);
        }
        final int targetScrollY = scrollY;
        // Scrolling waits for the first global layout, because before layout the content has no
        // height and scrollTo would be clamped to 0.
        ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, targetScrollY);
                updateScrollPosition(targetScrollY, rootView);
            }
        });
        return rootView;
    }

    private void bindDescription() {
        OnlineComic comic = bookInfoFragment.getComic();
        if (comic == null || TextUtils.isEmpty(comic.description)) {
            descriptionView.setText(R.string.no_data);
        } else {
            descriptionView.setText(comic.description);
        }
    }

    @Override
    public void setUserVisible(boolean value) {
        // The view is null until onCreateView has run. After that, every call rebinds whatever
        // value is passed, which picks up a comic the parent received after this tab was made.
        if (descriptionView != null) {
            bindDescription();
        }
    }

    @Override
    public Bundle buildArguments() {
        Bundle args = new Bundle();
        if (scrollView != null) {
            bookInfoFragment.putScrollY(scrollView.getCurrentScrollY(), args);
        }
        return args;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (scrollView != null) {
            bookInfoFragment.putScrollY(scrollView.getCurrentScrollY(), outState);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, int previousScrollY) {
        // Copies a scroll position reported from elsewhere onto this tab's own scroll view.
        if (scrollView != null) {
            scrollView.scrollTo(0, scrollY);
        }
    }

    @Override
    protected void updateScrollPosition(int scrollY, View content) {
        // Looks up the parent again instead of using the stored field, and does nothing once the
        // fragment is detached and the parent is null.
        NetBookInfoFragment parent = (NetBookInfoFragment) getParentFragment();
        if (parent != null) {
            parent.onScrollChanged(scrollY, (ObservableScrollView) content.findViewById(R.id.scroll));
        }
    }
}

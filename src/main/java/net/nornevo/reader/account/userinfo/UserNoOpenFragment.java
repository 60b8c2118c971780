/*
 * A tab page placed in UserDetailsFragment's child container. It starts below the parent's header
 * and forwards its list's scroll position to the parent, which moves the header and tabs.
 */
package net.nornevo.reader.account.userinfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import net.nornevo.reader.R;
import net.nornevo.reader.comicdetail.ObservableScrollView.ObservableScrollFragment;

public class UserNoOpenFragment extends ObservableScrollFragment {

    View rootView;
    UserDetailsFragment parentFragment;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent must be a UserDetailsFragment, or this cast fails.
        parentFragment = (UserDetailsFragment) getParentFragment();
        rootView = inflater.inflate(R.layout.comic_user_no_open, container, false);
        ((ViewGroup.MarginLayoutParams) rootView.getLayoutParams()).setMargins(0, parentFragment.getFlexibleSpaceHeight(), 0, 0);
        // After layout, resets the parent's header and tabs to their unscrolled position.
        ScrollUtils.addOnGlobalLayoutListener(rootView, new Runnable() {
            @Override
            public void run() {
                parentFragment.applyScrollOffset(0,false);
            }
        });
        return rootView;
    }

    @Override
    public void setUserVisible(boolean flag) {

    }

    @Override
    protected void updateScrollPosition(int scrollY, View view) {
        // parentFragment is set only in onCreateView, so scroll reports that arrive before then
        // are dropped. The parent ignores views that do not belong to the page in its container.
        if (parentFragment != null)
            parentFragment.onScrollChanged(scrollY, (ObservableListView) view.findViewById(R.id.scroll));
    }


    @Override
    public Bundle buildArguments() {
        // Returns no arguments. When this page's stored snapshot is restored,
        // UserDetailsFragment's tab switch substitutes an empty Bundle.
        return null;
    }
}

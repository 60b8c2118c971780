/*
 * Connects a ResourcesComicDetailsFragment to its layout. It looks up the list, the view animator,
 * the root group and the empty-state view by id and stores them in the fragment's fields; unbind
 * sets all four back to null.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;

import butterknife.ButterKnife;

import net.nornevo.reader.R;

public class ResourcesComicDetailsFragment$$ViewBinder<T extends net.nornevo.reader.main.navigations.comicdetails.ResourcesComicDetailsFragment>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The list field is bound from the id scroll; the quoted name appears only in the error
        // raised when that id is missing.
        view = finder.findRequiredView(source, R.id.scroll, "field 'mListViewInScroll'");
        target.mListViewInScroll = finder.castView(view, R.id.scroll, "field 'mListViewInScroll'");
        view = finder.findRequiredView(source, R.id.site_animator, "field 'mViewAnimator'");
        target.mViewAnimator = finder.castView(view, R.id.site_animator, "field 'mViewAnimator'");
        view = finder.findRequiredView(source, R.id.fragment_root, "field 'fragment_root'");
        target.fragment_root = finder.castView(view, R.id.fragment_root, "field 'fragment_root'");
        // site_empty is kept as a plain View, so it needs no cast.
        view = finder.findRequiredView(source, R.id.site_empty, "field 'site_empty'");
        target.site_empty = view;
    }

    @Override
    public void unbind(T target) {
        target.mListViewInScroll = null;
        target.mViewAnimator = null;
        target.fragment_root = null;
        target.site_empty = null;
    }
}

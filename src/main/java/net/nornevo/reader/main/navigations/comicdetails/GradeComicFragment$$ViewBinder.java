/*
 * Wires a GradeComicFragment to its inflated layout. bind looks up the rating bar and its label by
 * id and casts them into the fragment's fields. It also attaches debounced click listeners to the
 * cancel and OK buttons, which call clickCancel and clickConfirm. unbind clears only the two view
 * fields and leaves the click listeners on the views.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;

import butterknife.ButterKnife;

import net.nornevo.reader.R;

public class GradeComicFragment$$ViewBinder<T extends net.nornevo.reader.main.navigations.comicdetails.GradeComicFragment>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws when the id is not found in source, and the quoted text names
        // the field in that error message.
        view = finder.findRequiredView(source, R.id.comic_rating, "field 'comic_rating'");
        target.comic_rating = finder.castView(view, R.id.comic_rating, "field 'comic_rating'");
        view = finder.findRequiredView(source, R.id.comic_rating_tips, "field 'comic_rating_tips'");
        target.comic_rating_tips = finder.castView(view, R.id.comic_rating_tips, "field 'comic_rating_tips'");
        view = finder.findRequiredView(source, R.id.comic_rating_dailog_cancel, "method 'clickCancel'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.clickCancel();
                    }
                });
        view = finder.findRequiredView(source, R.id.comic_rating_dailog_ok, "method 'clickConfirm'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.clickConfirm();
                    }
                });
    }

    /**
     * Dropping the view references stops the fragment from holding on to a layout that has been
     * torn down.
     */
    @Override
    public void unbind(T target) {
        target.comic_rating = null;
        target.comic_rating_tips = null;
    }
}

/*
 * Attaches a SendCommentFragment to its layout. It looks up the comment editor, the
 * remaining-characters label, the rating bar and its label by id and casts them into the
 * fragment's fields. The editor gets a TextWatcher that passes only afterTextChanged to the
 * fragment. The two title-bar buttons get debounced click listeners that call clickLeft and
 * clickSubmit. unbind sets the four view fields to null but leaves the listeners attached.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.nornevo.reader.R;

public class SendCommentFragment$$ViewBinder<T extends net.nornevo.reader.main.navigations.comicdetails.SendCommentFragment>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // One lookup serves both the field and the text listener, so the description names both
        // for the error raised when the id is missing.
        view = finder.findRequiredView(source, R.id.comic_details_edit, "field 'comic_details_edit' and method 'afterTextChanged'");
        target.comic_details_edit = finder.castView(view, R.id.comic_details_edit, "field 'comic_details_edit'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void afterTextChanged(android.text.Editable p0) {
                target.afterTextChanged(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.comic_details_tips, "field 'comic_details_tips'");
        target.comic_details_tips = finder.castView(view, R.id.comic_details_tips, "field 'comic_details_tips'");
        view = finder.findRequiredView(source, R.id.comic_rating, "field 'comic_rating'");
        target.comic_rating = finder.castView(view, R.id.comic_rating, "field 'comic_rating'");
        view = finder.findRequiredView(source, R.id.comic_rating_tips, "field 'comic_rating_tips'");
        target.comic_rating_tips = finder.castView(view, R.id.comic_rating_tips, "field 'comic_rating_tips'");
        view = finder.findRequiredView(source, R.id.comic_details_title_left, "method 'clickLeft'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.clickLeft();
                    }
                });
        view = finder.findRequiredView(source, R.id.comic_details_title_right, "method 'clickSubmit'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.clickSubmit();
                    }
                });
    }

    @Override
    public void unbind(T target) {
        target.comic_details_edit = null;
        target.comic_details_tips = null;
        target.comic_rating = null;
        target.comic_rating_tips = null;
    }
}

/*
 * Wires CommentRepliesFragment to its reply input. bind finds the input field and the submit
 * button in the given source, stores the field, and sends debounced button clicks to clickSubmit;
 * unbind clears the field.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.nornevo.reader.R;

public class CommentRepliesFragment$$ViewBinder<T extends CommentRepliesFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.comic_details_comment_content, "field 'comic_details_comment_content'");
        target.comic_details_comment_content = finder.castView(view, R.id.comic_details_comment_content, "field 'comic_details_comment_content'");
        view = finder.findRequiredView(source, R.id.comic_details_desc_comment_submit, "method 'clickSubmit'");
        // DebouncingOnClickListener drops a tap that comes right after one it has already handled,
        // so a quick double tap submits once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.clickSubmit();
            }
        });
    }

    /**
     * Only the field is cleared; the button keeps its listener.
     */
    @Override public void unbind(T target) {
        target.comic_details_comment_content = null;
    }
}

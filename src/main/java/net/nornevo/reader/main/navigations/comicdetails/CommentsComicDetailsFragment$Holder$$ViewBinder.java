/*
 * Binds the fourteen widget fields of a comment row holder, CommentsComicDetailsFragment.Holder,
 * to views of the row layout, and clears them again in unbind. The holder's constructor calls
 * ButterKnife.bind(this, itemView), which leads here with the row view as source. Every lookup is
 * required, so the row layout must hold each id or binding fails with the named field. castView
 * checks each view against its field type.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.nornevo.reader.R;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;

public class CommentsComicDetailsFragment$Holder$$ViewBinder<T extends CommentsComicDetailsFragment.Holder> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the row's itemView. The assignments below fill the fields that onBindViewHolder,
   * bindStatus and bindActions use for each comment row.
   */
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The avatar is a ComicSimpleDraweeView, which onBindViewHolder fills with setImageURI from
    // the commenter's avatar URL.
    view = finder.findRequiredView(source, R.id.comment_item_avatar, "field 'comment_item_avatar'");
    target.comment_item_avatar = (ComicSimpleDraweeView) finder.castView(view, R.id.comment_item_avatar, "field 'comment_item_avatar'");
    view = finder.findRequiredView(source, R.id.comment_item_username, "field 'comment_item_username'");
    target.comment_item_username = (TextView) finder.castView(view, R.id.comment_item_username, "field 'comment_item_username'");
    // The overflow icon; clicking it opens the delete-or-report popup set up in bindActions.
    view = finder.findRequiredView(source, R.id.comment_item_more, "field 'comment_item_more'");
    target.comment_item_more = (ImageView) finder.castView(view, R.id.comment_item_more, "field 'comment_item_more'");
    view = finder.findRequiredView(source, R.id.comment_item_datetime, "field 'comment_item_datetime'");
    target.comment_item_datetime = (TextView) finder.castView(view, R.id.comment_item_datetime, "field 'comment_item_datetime'");
    view = finder.findRequiredView(source, R.id.comment_item_content, "field 'comment_item_content'");
    target.comment_item_content = (TextView) finder.castView(view, R.id.comment_item_content, "field 'comment_item_content'");
    // The star bar and the grade text are shown or cleared together, depending on whether the
    // comment's rating is at least 1.
    view = finder.findRequiredView(source, R.id.comment_item_function_stars, "field 'comment_item_function_stars'");
    target.comment_item_function_stars = (RatingBar) finder.castView(view, R.id.comment_item_function_stars, "field 'comment_item_function_stars'");
    view = finder.findRequiredView(source, R.id.comment_item_function_grade, "field 'comment_item_function_grade'");
    target.comment_item_function_grade = (TextView) finder.castView(view, R.id.comment_item_function_grade, "field 'comment_item_function_grade'");
    // Like icon and count. bindStatus swaps the icon for voted comments and hides the count when
    // there are no votes.
    view = finder.findRequiredView(source, R.id.comment_item_function_like, "field 'comment_item_function_like'");
    target.comment_item_function_like = (ImageView) finder.castView(view, R.id.comment_item_function_like, "field 'comment_item_function_like'");
    view = finder.findRequiredView(source, R.id.comment_item_function_like_num, "field 'comment_item_function_like_num'");
    target.comment_item_function_like_num = (TextView) finder.castView(view, R.id.comment_item_function_like_num, "field 'comment_item_function_like_num'");
    // Reply icon and count. The count shows Comment.getReplies and is made invisible when that
    // value is not positive.
    view = finder.findRequiredView(source, R.id.comment_item_function_comment, "field 'comment_item_function_comment'");
    target.comment_item_function_comment = (ImageView) finder.castView(view, R.id.comment_item_function_comment, "field 'comment_item_function_comment'");
    view = finder.findRequiredView(source, R.id.comment_item_function_comment_num, "field 'comment_item_function_comment_num'");
    target.comment_item_function_comment_num = (TextView) finder.castView(view, R.id.comment_item_function_comment_num, "field 'comment_item_function_comment_num'");
    // Refresh, delete and the warning icon below are the controls bindStatus shows only for a
    // comment whose send failed; the like and reply controls are hidden in that case.
    view = finder.findRequiredView(source, R.id.comment_item_refresh, "field 'comment_item_refresh'");
    target.comment_item_refresh = (ImageView) finder.castView(view, R.id.comment_item_refresh, "field 'comment_item_refresh'");
    view = finder.findRequiredView(source, R.id.comment_item_delete, "field 'comment_item_delete'");
    target.comment_item_delete = (ImageView) finder.castView(view, R.id.comment_item_delete, "field 'comment_item_delete'");
    view = finder.findRequiredView(source, R.id.comment_item_failed_waring, "field 'comment_item_failed_waring'");
    target.comment_item_failed_waring = (ImageView) finder.castView(view, R.id.comment_item_failed_waring, "field 'comment_item_failed_waring'");
  }

  /**
   * Nulls every field set by bind, so the holder no longer references the row's views.
   */
  @Override public void unbind(T target) {
    target.comment_item_avatar = null;
    target.comment_item_username = null;
    target.comment_item_more = null;
    target.comment_item_datetime = null;
    target.comment_item_content = null;
    target.comment_item_function_stars = null;
    target.comment_item_function_grade = null;
    target.comment_item_function_like = null;
    target.comment_item_function_like_num = null;
    target.comment_item_function_comment = null;
    target.comment_item_function_comment_num = null;
    target.comment_item_refresh = null;
    target.comment_item_delete = null;
    target.comment_item_failed_waring = null;
  }
}

/*
 * Binds a comment row holder's views by id from the item layout. For each field, bind finds the
 * required view under source, casts it to the field's declared type and stores it. unbind clears
 * the same seventeen fields, so a released holder keeps no view references. A missing id stops
 * bind with an error naming the field, and a view of the wrong type fails in castView the same
 * way.
 */
package net.nornevo.reader.account.userinfo;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import net.nornevo.reader.R;

public class UserInfoCommentsFragment$Holder$$ViewBinder<T extends net.nornevo.reader.account.userinfo.UserInfoCommentsFragment.Holder> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // Each find-and-cast pair stands alone. The quoted string only labels the field in error
    // messages, so the order of the pairs does not change the result.
    view = finder.findRequiredView(source, R.id.comment_item_avatar, "field 'comment_item_avatar'");
    target.comment_item_avatar = finder.castView(view, R.id.comment_item_avatar, "field 'comment_item_avatar'");
    view = finder.findRequiredView(source, R.id.comment_item_username, "field 'comment_item_username'");
    target.comment_item_username = finder.castView(view, R.id.comment_item_username, "field 'comment_item_username'");
    view = finder.findRequiredView(source, R.id.comment_item_more, "field 'comment_item_more'");
    target.comment_item_more = finder.castView(view, R.id.comment_item_more, "field 'comment_item_more'");
    view = finder.findRequiredView(source, R.id.comment_item_datetime, "field 'comment_item_datetime'");
    target.comment_item_datetime = finder.castView(view, R.id.comment_item_datetime, "field 'comment_item_datetime'");
    view = finder.findRequiredView(source, R.id.comment_item_content, "field 'comment_item_content'");
    target.comment_item_content = finder.castView(view, R.id.comment_item_content, "field 'comment_item_content'");
    // The stars field is a RatingBar, so the view under this id must be one or the cast fails.
    view = finder.findRequiredView(source, R.id.comment_item_function_stars, "field 'comment_item_function_stars'");
    target.comment_item_function_stars = finder.castView(view, R.id.comment_item_function_stars, "field 'comment_item_function_stars'");
    view = finder.findRequiredView(source, R.id.comment_item_function_grade, "field 'comment_item_function_grade'");
    target.comment_item_function_grade = finder.castView(view, R.id.comment_item_function_grade, "field 'comment_item_function_grade'");
    view = finder.findRequiredView(source, R.id.comment_item_function_like, "field 'comment_item_function_like'");
    target.comment_item_function_like = finder.castView(view, R.id.comment_item_function_like, "field 'comment_item_function_like'");
    view = finder.findRequiredView(source, R.id.comment_item_function_like_num, "field 'comment_item_function_like_num'");
    target.comment_item_function_like_num = finder.castView(view, R.id.comment_item_function_like_num, "field 'comment_item_function_like_num'");
    view = finder.findRequiredView(source, R.id.comment_item_function_comment, "field 'comment_item_function_comment'");
    target.comment_item_function_comment = finder.castView(view, R.id.comment_item_function_comment, "field 'comment_item_function_comment'");
    view = finder.findRequiredView(source, R.id.comment_item_function_comment_num, "field 'comment_item_function_comment_num'");
    target.comment_item_function_comment_num = finder.castView(view, R.id.comment_item_function_comment_num, "field 'comment_item_function_comment_num'");
    // The refresh and delete icons are still required, even though the adapter shows them only for
    // comments whose sentStatus is 3.
    view = finder.findRequiredView(source, R.id.comment_item_refresh, "field 'comment_item_refresh'");
    target.comment_item_refresh = finder.castView(view, R.id.comment_item_refresh, "field 'comment_item_refresh'");
    view = finder.findRequiredView(source, R.id.comment_item_delete, "field 'comment_item_delete'");
    target.comment_item_delete = finder.castView(view, R.id.comment_item_delete, "field 'comment_item_delete'");
    view = finder.findRequiredView(source, R.id.comment_item_failed_waring, "field 'comment_item_failed_waring'");
    target.comment_item_failed_waring = finder.castView(view, R.id.comment_item_failed_waring, "field 'comment_item_failed_waring'");
    view = finder.findRequiredView(source, R.id.comment_item_mine_del, "field 'comment_item_mine_del'");
    target.comment_item_mine_del = finder.castView(view, R.id.comment_item_mine_del, "field 'comment_item_mine_del'");
    view = finder.findRequiredView(source, R.id.comment_item_from_comic, "field 'comment_item_from_comic'");
    target.comment_item_from_comic = finder.castView(view, R.id.comment_item_from_comic, "field 'comment_item_from_comic'");
    // comment_item_from is a plain View field, so it is stored without castView. The adapter only
    // sets its visibility.
    view = finder.findRequiredView(source, R.id.comment_item_from, "field 'comment_item_from'");
    target.comment_item_from = view;
  }

  /**
   * unbind must list the same fields as bind. A field left out would keep its view after the
   * holder is released.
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
    target.comment_item_mine_del = null;
    target.comment_item_from_comic = null;
    target.comment_item_from = null;
  }
}

/*
 * Connects the view fields of MyCommentsFragment.Holder to the child views of a row. bind finds
 * each of the 17 fields' views by resource id under the given source and casts it to the field's
 * type. unbind sets the same 17 fields back to null. Fields are written directly on the target, so
 * Holder fields must stay visible within this package.
 */
package net.nornevo.reader.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.nornevo.reader.R;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;

/**
 * Generic over T extending Holder, so the same binder serves Holder and any subclass of it.
 */
public class MyCommentsFragment$Holder$$ViewBinder<T extends MyCommentsFragment.Holder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field follows the same two steps. findRequiredView fails with a message naming the field
   * if the id is missing from the row layout. castView then converts the found view to the field's
   * declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // If the layout is changed, every id listed here must still exist, or binding the row fails.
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
    // comment_item_from is declared as a plain View, so the found view is assigned without a cast.
    view = finder.findRequiredView(source, R.id.comment_item_from, "field 'comment_item_from'");
    target.comment_item_from = view;
  }

  /**
   * Clears every field that bind set, so the holder no longer refers to the row's views. Any use
   * of these fields after unbind sees null.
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

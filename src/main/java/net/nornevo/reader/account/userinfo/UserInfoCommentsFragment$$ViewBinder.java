/*
 * Binds the comments fragment's views by id. bind looks up each required view under source, casts
 * it to the field's type where that type is more specific than View, and assigns it to the target.
 * unbind clears the same five fields so the fragment stops referring to the view tree. A missing
 * id or a view of the wrong type stops bind with an error naming the field.
 */
package net.nornevo.reader.account.userinfo;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import net.nornevo.reader.R;

public class UserInfoCommentsFragment$$ViewBinder<T extends net.nornevo.reader.account.userinfo.UserInfoCommentsFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_info_comment_animator, "field 'mViewAnimator'");
    target.mViewAnimator = finder.castView(view, R.id.user_info_comment_animator, "field 'mViewAnimator'");
    view = finder.findRequiredView(source, R.id.fragment_root, "field 'fragment_root'");
    target.fragment_root = finder.castView(view, R.id.fragment_root, "field 'fragment_root'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.scroll, "field 'mRecyclerView'");
    // The empty and loading fields are plain Views, so they are stored without castView.
    view = finder.findRequiredView(source, R.id.user_info_comment_empty, "field 'user_info_comment_empty'");
    target.user_info_comment_empty = view;
    view = finder.findRequiredView(source, R.id.user_info_comment_loading, "field 'user_info_comment_loading'");
    target.user_info_comment_loading = view;
  }

  @Override public void unbind(T target) {
    target.mViewAnimator = null;
    target.fragment_root = null;
    target.mRecyclerView = null;
    target.user_info_comment_empty = null;
    target.user_info_comment_loading = null;
  }
}

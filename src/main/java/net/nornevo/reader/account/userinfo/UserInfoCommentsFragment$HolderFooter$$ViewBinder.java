/*
 * Binds the footer holder's single list_footer field to its ViewAnimator by id and clears it in
 * unbind. Binding fails if the footer layout lacks that id or holds another view type there.
 */
package net.nornevo.reader.account.userinfo;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import net.nornevo.reader.R;

public class UserInfoCommentsFragment$HolderFooter$$ViewBinder<T extends net.nornevo.reader.account.userinfo.UserInfoCommentsFragment.HolderFooter> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_footer, "field 'list_footer'");
    target.list_footer = finder.castView(view, R.id.list_footer, "field 'list_footer'");
  }

  @Override public void unbind(T target) {
    target.list_footer = null;
  }
}

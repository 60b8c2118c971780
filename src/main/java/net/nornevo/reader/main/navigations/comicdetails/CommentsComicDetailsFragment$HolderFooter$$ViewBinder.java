/*
 * Binds the footer holder's single list_footer field, the ViewAnimator that onBindViewHolder
 * switches between its loading, error and finished children or hides according to loadState, and
 * nulls it in unbind.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;
import android.widget.ViewAnimator;

import butterknife.ButterKnife;

import net.nornevo.reader.R;

public class CommentsComicDetailsFragment$HolderFooter$$ViewBinder<T extends CommentsComicDetailsFragment.HolderFooter> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_footer, "field 'list_footer'");
    target.list_footer = (ViewAnimator) finder.castView(view, R.id.list_footer, "field 'list_footer'");
  }

  @Override public void unbind(T target) {
    target.list_footer = null;
  }
}

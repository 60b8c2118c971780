/*
 * Binds the header holder's comment_item_title text view, where onBindViewHolder writes a header
 * row's section title, and nulls it in unbind; the layout must contain that id or binding fails.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.nornevo.reader.R;

public class CommentsComicDetailsFragment$HolderText$$ViewBinder<T extends CommentsComicDetailsFragment.HolderText> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comment_item_title, "field 'comment_item_title'");
    target.comment_item_title = (TextView) finder.castView(view, R.id.comment_item_title, "field 'comment_item_title'");
  }

  @Override public void unbind(T target) {
    target.comment_item_title = null;
  }
}

/*
 * Binds CommentsComicDetailsFragment's view fields to views found by id in its inflated layout,
 * and wires two debounced click handlers. The submit button calls clickSubmit and the
 * comment-content view calls clickSend. Each lookup uses findRequiredView, so a layout without one
 * of these ids fails binding with the quoted field or method name in the message. castView checks
 * each view's type. unbind clears the five view fields, but the click listeners stay attached to
 * the views.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import net.nornevo.reader.R;

public class CommentsComicDetailsFragment$$ViewBinder<T extends CommentsComicDetailsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Runs from ButterKnife.bind(this, root) in onCreateView, with the inflated root as source.
   * target is final because the click listeners below call back into it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comic_details_comment_animator, "field 'mViewAnimator'");
    target.mViewAnimator = (ViewAnimator) finder.castView(view, R.id.comic_details_comment_animator, "field 'mViewAnimator'");
    view = finder.findRequiredView(source, R.id.fragment_root, "field 'fragment_root'");
    target.fragment_root = (LinearLayout) finder.castView(view, R.id.fragment_root, "field 'fragment_root'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'mRecyclerView'");
    target.mRecyclerView = (ObservableRecyclerView) finder.castView(view, R.id.scroll, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.comic_details_comment_empty, "field 'comic_details_comment_empty'");
    target.comic_details_comment_empty = view;
    view = finder.findRequiredView(source, R.id.comic_details_comment_loading, "field 'comic_details_comment_loading'");
    target.comic_details_comment_loading = view;
    // DebouncingOnClickListener filters quick repeated clicks before forwarding one to doClick.
    view = finder.findRequiredView(source, R.id.comic_details_desc_comment_submit, "method 'clickSubmit'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickSubmit();
      }
    });
    view = finder.findRequiredView(source, R.id.comic_details_comment_content, "method 'clickSend'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.clickSend();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mViewAnimator = null;
    target.fragment_root = null;
    target.mRecyclerView = null;
    target.comic_details_comment_empty = null;
    target.comic_details_comment_loading = null;
  }
}

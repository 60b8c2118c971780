/*
 * Connects the NetBookInfoFragment layout to the fragment's fields and click handlers. bind looks
 * up each view by resource id in source through the ButterKnife Finder. findRequiredView throws
 * when a view is missing, and the description string goes into that error. Each view is then cast
 * to its field's type. The author, favorite, grade, read, back and share views also get a
 * DebouncingOnClickListener that calls the matching method on target. unbind sets the same
 * eighteen fields back to null.
 */
package net.nornevo.reader.comicdetail;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import net.nornevo.reader.R;

/**
 * Generic in T, so one binder serves NetBookInfoFragment and any subclass. The fields it writes
 * have no access modifier in the fragment, which is why this class must sit in the same package.
 */
public class NetBookInfoFragment$$ViewBinder<T extends NetBookInfoFragment> implements ViewBinder<T> {
  /**
   * The fragment passes its inflated rootView as source, so every lookup below searches that view
   * tree.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comic_details_img_cover, "field 'mCover'");
    target.mCover = finder.castView(view, R.id.comic_details_img_cover, "field 'mCover'");
    // comic_details_bg, flexible_layout, comic_details_empty and comic_details_loading are plain
    // View fields, so they are assigned without castView.
    view = finder.findRequiredView(source, R.id.comic_details_bg, "field 'comic_details_bg'");
    target.comic_details_bg = view;
    view = finder.findRequiredView(source, R.id.image_flag, "field 'mEndFlag'");
    target.mEndFlag = finder.castView(view, R.id.image_flag, "field 'mEndFlag'");
    view = finder.findRequiredView(source, R.id.txt_name, "field 'mComicName'");
    target.mComicName = finder.castView(view, R.id.txt_name, "field 'mComicName'");
    // The description names both the field and the click method, so a missing-view error reports
    // both uses of this id.
    view = finder.findRequiredView(source, R.id.txt_author, "field 'mComicAuthor' and method 'clickAuthor'");
    target.mComicAuthor = finder.castView(view, R.id.txt_author, "field 'mComicAuthor'");
    // DebouncingOnClickListener drops a click that comes right after another, so a quick double
    // tap calls clickAuthor once. The same applies to the other listeners below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickAuthor();
      }
    });
    view = finder.findRequiredView(source, R.id.item_rating, "field 'mRating'");
    target.mRating = finder.castView(view, R.id.item_rating, "field 'mRating'");
    view = finder.findRequiredView(source, R.id.item_rating_num, "field 'mRatingText'");
    target.mRatingText = finder.castView(view, R.id.item_rating_num, "field 'mRatingText'");
    view = finder.findRequiredView(source, R.id.btn_add_favorite, "field 'mComicFavorite' and method 'clickFavorite'");
    target.mComicFavorite = finder.castView(view, R.id.btn_add_favorite, "field 'mComicFavorite'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickFavorite();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_grade, "field 'mComicGrade' and method 'clickGrade'");
    target.mComicGrade = finder.castView(view, R.id.btn_grade, "field 'mComicGrade'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickGrade();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_read, "field 'mComicReadMore' and method 'clickReadMore'");
    target.mComicReadMore = finder.castView(view, R.id.btn_read, "field 'mComicReadMore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickReadMore();
      }
    });
    view = finder.findRequiredView(source, R.id.comic_details_ptr_frameLayout, "field 'mPtrFrameLayout'");
    target.mPtrFrameLayout = finder.castView(view, R.id.comic_details_ptr_frameLayout, "field 'mPtrFrameLayout'");
    view = finder.findRequiredView(source, R.id.flexible_layout, "field 'flexible_layout'");
    target.flexible_layout = view;
    view = finder.findRequiredView(source, R.id.comic_details_list_tabs, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.comic_details_list_tabs, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.comic_details_adview_top, "field 'mAdViewTop'");
    target.mAdViewTop = finder.castView(view, R.id.comic_details_adview_top, "field 'mAdViewTop'");
    view = finder.findRequiredView(source, R.id.comic_details_adview_bottom, "field 'mAdViewBottom'");
    target.mAdViewBottom = finder.castView(view, R.id.comic_details_adview_bottom, "field 'mAdViewBottom'");
    view = finder.findRequiredView(source, R.id.comic_details_animator, "field 'mViewAnimator'");
    target.mViewAnimator = finder.castView(view, R.id.comic_details_animator, "field 'mViewAnimator'");
    view = finder.findRequiredView(source, R.id.comic_details_empty, "field 'comic_details_empty'");
    target.comic_details_empty = view;
    view = finder.findRequiredView(source, R.id.comic_details_loading, "field 'comic_details_loading'");
    target.comic_details_loading = view;
    // The back and share title views are bound only for their click handlers. No field keeps them,
    // which is why unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.comic_details_title_left, "method 'clickBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickBack();
      }
    });
    view = finder.findRequiredView(source, R.id.comic_details_title_right, "method 'clickShare'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View view) {
        target.clickShare();
      }
    });
  }

  /**
   * Only fields are cleared. The listeners set in bind stay on the views and still hold target.
   */
  @Override public void unbind(T target) {
    target.mCover = null;
    target.comic_details_bg = null;
    target.mEndFlag = null;
    target.mComicName = null;
    target.mComicAuthor = null;
    target.mRating = null;
    target.mRatingText = null;
    target.mComicFavorite = null;
    target.mComicGrade = null;
    target.mComicReadMore = null;
    target.mPtrFrameLayout = null;
    target.flexible_layout = null;
    target.mTabLayout = null;
    target.mAdViewTop = null;
    target.mAdViewBottom = null;
    target.mViewAnimator = null;
    target.comic_details_empty = null;
    target.comic_details_loading = null;
  }
}

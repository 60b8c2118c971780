/*
 * Connects UserDetailsFragment's fields and back-button handler to views found in a layout. The
 * finder looks up each view id in source and stores the view in the matching target field. The
 * unbind method sets those fields back to null.
 */
package net.nornevo.reader.account.userinfo;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.nornevo.reader.R;

public class UserDetailsFragment$$ViewBinder<T extends UserDetailsFragment> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the given description, naming the field, when the id is
        // absent from source. castView then converts the view to the field's declared type, such
        // as TabLayout here.
        view = finder.findRequiredView(source, R.id.user_info_list_tabs, "field 'mTabLayout'");
        target.mTabLayout = finder.castView(view, R.id.user_info_list_tabs, "field 'mTabLayout'");
        view = finder.findRequiredView(source, R.id.user_info_main_lay, "field 'user_info_main_lay'");
        // user_info_main_lay, comic_details_empty, comic_details_loading and user_details_bg are
        // declared as plain View, so the found view is assigned without castView.
        target.user_info_main_lay = view;
        view = finder.findRequiredView(source, R.id.user_info_animator, "field 'user_info_animator'");
        target.user_info_animator = finder.castView(view, R.id.user_info_animator, "field 'user_info_animator'");
        view = finder.findRequiredView(source, R.id.user_info_layout, "field 'user_info_layout'");
        target.user_info_layout = finder.castView(view, R.id.user_info_layout, "field 'user_info_layout'");
        view = finder.findRequiredView(source, R.id.user_info_avatar, "field 'user_info_avatar'");
        target.user_info_avatar = finder.castView(view, R.id.user_info_avatar, "field 'user_info_avatar'");
        view = finder.findRequiredView(source, R.id.user_info_name, "field 'user_info_name'");
        target.user_info_name = finder.castView(view, R.id.user_info_name, "field 'user_info_name'");
        view = finder.findRequiredView(source, R.id.user_info_sex_and_location, "field 'user_info_sex_and_location'");
        target.user_info_sex_and_location = finder.castView(view, R.id.user_info_sex_and_location, "field 'user_info_sex_and_location'");
        view = finder.findRequiredView(source, R.id.user_info_signature, "field 'user_info_signature'");
        target.user_info_signature = finder.castView(view, R.id.user_info_signature, "field 'user_info_signature'");
        view = finder.findRequiredView(source, R.id.comic_details_empty, "field 'comic_details_empty'");
        target.comic_details_empty = view;
        view = finder.findRequiredView(source, R.id.comic_details_loading, "field 'comic_details_loading'");
        target.comic_details_loading = view;
        view = finder.findRequiredView(source, R.id.user_details_bg, "field 'user_details_bg'");
        target.user_details_bg = view;
        view = finder.findRequiredView(source, R.id.user_info_sex_icon, "field 'user_info_sex_icon'");
        target.user_info_sex_icon = finder.castView(view, R.id.user_info_sex_icon, "field 'user_info_sex_icon'");
        // The title's left view is not kept in a field. It is only looked up so a click listener
        // can be attached, and its description names the method clickLeft instead of a field.
        view = finder.findRequiredView(source, R.id.user_info_title_left, "method 'clickLeft'");
        // DebouncingOnClickListener drops a click that follows another one too closely, so a rapid
        // double tap runs clickLeft once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.clickLeft();
            }
        });
    }

    /**
     * Clears all twelve bound fields so the fragment stops holding its views. The click listener
     * attached in bind is left on the back view.
     */
    @Override public void unbind(T target) {
        target.mTabLayout = null;
        target.user_info_main_lay = null;
        target.user_info_animator = null;
        target.user_info_layout = null;
        target.user_info_avatar = null;
        target.user_info_name = null;
        target.user_info_sex_and_location = null;
        target.user_info_signature = null;
        target.comic_details_empty = null;
        target.comic_details_loading = null;
        target.user_details_bg = null;
        target.user_info_sex_icon = null;
    }
}

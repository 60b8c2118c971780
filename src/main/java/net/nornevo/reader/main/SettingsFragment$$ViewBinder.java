/*
 * Generated ButterKnife binder that fills the four annotated view fields of SettingsFragment from
 * the inflated layout and wires two of them to fragment methods. bind has to run before the
 * fragment touches those fields, and unbind sets them back to null.
 */
package net.nornevo.reader.main;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.nornevo.reader.R;

public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description in its message when the id is missing, so
    // every one of these ids must exist in the layout.
    view = finder.findRequiredView(source, R.id.img_push_setting, "field 'img_push_setting'");
    target.img_push_setting = finder.castView(view, R.id.img_push_setting, "field 'img_push_setting'");
    view = finder.findRequiredView(source, R.id.setting_push_layout, "field 'setting_push_layout'");
    target.setting_push_layout = view;
    view = finder.findRequiredView(source, R.id.setting_push, "field 'setting_push' and method 'setPushing'");
    target.setting_push = view;
    // DebouncingOnClickListener ignores repeat clicks that arrive before it re-enables itself, so
    // a fast double tap toggles the push panel only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.setPushing();
        }
      });
    view = finder.findRequiredView(source, R.id.setting_push_update_switch, "field 'setting_push_update_switch' and method 'setPushingUpdateSwitch'");
    target.setting_push_update_switch = finder.castView(view, R.id.setting_push_update_switch, "field 'setting_push_update_switch'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(
          CompoundButton button,
          boolean isChecked
        ) {
          target.setPushingUpdateSwitch(button, isChecked);
        }
      });
  }

  /**
   * Clearing the fields here leaves the fragment holding no view references after its views are
   * torn down.
   */
  @Override public void unbind(T target) {
    target.img_push_setting = null;
    target.setting_push_layout = null;
    target.setting_push = null;
    target.setting_push_update_switch = null;
  }
}

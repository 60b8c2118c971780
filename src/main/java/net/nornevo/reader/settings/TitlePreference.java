/*
 * Preference that draws the settings title bar layout in place of the default preference row and
 * exposes its back button to the hosting screen.
 */
package net.nornevo.reader.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.nornevo.reader.R;

public class TitlePreference extends Preference {
  
  /**
   * Stays null until onBindView runs, because it is found only in the bound view. Code that reads
   * it must wait until the row has been bound.
   */
  public ImageButton backButton;
  
  public TitlePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TitlePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TitlePreference(Context context) {
    super(context);
  }
  
  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    backButton = (ImageButton) view.findViewById(R.id.btn_back);
  }
  
  @Override
  protected View onCreateView(ViewGroup parent){
    LayoutInflater li = LayoutInflater.from(getContext());
    // With attachToRoot false, the call returns the inflated bar itself, and the preference list
    // attaches it to the parent.
    View view = li.inflate(R.layout.settings_title_bar, parent, false);
    return view;
  }

}

/*
 * Preference-screen form of the settings page. It inflates the preferences from XML, then wires
 * the back button of the title row to a listener that holds this activity.
 */
package net.nornevo.reader.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import net.nornevo.reader.R;

public class NornevoSettings extends PreferenceActivity {
  
  private void initTitleBar() {
    TitlePreference titlePref = (TitlePreference) findPreference("settings_title");
    Log.e("DEV", "titlePref is:" + titlePref);
    titlePref.backButton.setOnClickListener(new TitleBackListener(this));
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.nornevo_settings);
    // Must follow addPreferencesFromResource, because findPreference returns null before the
    // hierarchy is inflated.
    initTitleBar();
  }

}

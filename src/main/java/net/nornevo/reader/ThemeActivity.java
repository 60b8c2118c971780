/*
 * Base activity that applies the day theme when the stored theme mode is 0 and the night theme
 * otherwise, set before super.onCreate so the views built afterwards use it.
 */
package net.nornevo.reader;

import android.os.Bundle;

import net.nornevo.reader.utils.AppSettings;

public class ThemeActivity extends BaseActivity {
	
	protected int themeMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		themeMode = AppSettings.getInstance().getThemeMode();
		if(0 == themeMode) {
			setTheme(R.style.main_activity_theme_day);
		} else {
			setTheme(R.style.main_activity_theme_night);
		}
		
	    super.onCreate(savedInstanceState);        
	}

}

/*
 * Stores the guide flag under the current app version name, falling back to a fixed key when the
 * name can't be read, then opens the guide and finishes itself so it leaves the back stack.
 */
package net.nornevo.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import net.nornevo.reader.guide.ComicGuideActivity;
import net.nornevo.reader.utils.AppUtils;

public class FirstEnterActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String versionname = "comic_version_name";
		try {
			 versionname = AppUtils.getAppVersionName(this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		boolean isguide = ComicKongApp.getInstance().getBoolean2(versionname, false); 
		
			ComicKongApp.getInstance().putBoolean2(versionname, true);
			startActivity(new Intent(this, ComicGuideActivity.class)); 
			finish();
		
	}
	
	
}

/*
 * Launch screen that records a startup event, runs pending user registration, and on the first run
 * adds a launcher shortcut unless one already exists. It then shows the guide once per app version
 * name, keyed in the app preferences, and otherwise shows an ad image for two seconds before
 * opening the main page with the launch extras. The shortcut skip rule, icon, target class and
 * main-page launch are protected methods a subclass can override.
 */
package net.nornevo.reader;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.guide.ComicGuideActivity;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DisplayUtils;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.UserRegistration;

public class WellcomeActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		NightModeUtils.updateNightModeBySchedule();
		super.onCreate(savedInstanceState);
		
		 DisplayUtils.init(this);
		//用户统计系统
		MobclickAgent.setDebugMode(AppConfig.DEBUG);
		MobclickAgent.onEvent(ComicKongApp.getInstance(), "startup");

		AppSettings settings = AppSettings.getInstance();
		// The registration flag is cleared right after the register call, so registration runs
		// once each time the flag is set.
		if (settings.isRegisterAod()) {
			UserRegistration.register(this, AccountUtils.getCurrentUser());
			settings.setRegisterAod(false);
		}
		// The first-run flag is kept in AppConstants.isNotifyEnabled for this launch before it is
		// cleared in settings.
		AppConstants.isNotifyEnabled = settings.isFirstTime();
		if (AppConstants.isNotifyEnabled) {
			StorageUtils.logDebug("use ur app first");
			settings.setFirstTime(false);
		}
		if (!shouldSkipShortcut()) {
			// A shortcut is added only on the first run and only when the launcher provider
			// doesn't report one.
			if (AppConstants.isNotifyEnabled && !isShortcutInstalled()) {
				StorageUtils.logDebug("create shortcut");
				createShortcut();
			}
		}
		
		// Fallback key if the version name can't be read; the guide flag is then stored under it.
		String versionname = "comic_version_name";
		try {
			 versionname = AppUtils.getAppVersionName(this); 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		boolean isguide = ComicKongApp.getInstance().getBoolean2(versionname, false); 
		// For example the first launch of version 3.7-release finds no key, reads false, opens the
		// guide and stores true, so later launches of that version take the else branch.
		if (!isguide) {
			ComicKongApp.getInstance().putBoolean2(versionname, true); 
			startActivity(new Intent(this, ComicGuideActivity.class)); 
			finish();
		} else {
			
			setContentView(R.layout.activity_welcome);
			
			ImageView imagead = (ImageView)findViewById(R.id.adicon);
			
			DisplayUtils.showAdImage(DisplayUtils.getAdImageUrl(),imagead);
			
			Handler handler = new Handler();
			// After 2000 ms the main page opens, unless the activity is already finishing, such as
			// after the user has left with back.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!WellcomeActivity.this.isFinishing()){
						openMainPage();
						finish();
						StorageUtils.logDebug("into main page and destroy welcome page");
					}
				}
			}, 2000);
		}

	}

	protected boolean shouldSkipShortcut() {
		return false;
	}

	protected void openMainPage() {
		// Extras of the launch, such as a tapped push message ("key_message"), go on to the main page.
		startActivity(new Intent(WellcomeActivity.this, MainActivity.class).putExtras(getIntent()));
	}
	
	protected int getShortcutIconRes() {
		return R.drawable.nornevo_icon2;
	}

	/**
	 * Asks the launcher by broadcast to add a shortcut with the app name and icon; "duplicate"
	 * false asks it not to add a second copy, and the shortcut launches a MAIN/LAUNCHER intent for
	 * getShortcutTargetClass.
	 */
	protected void createShortcut() {
		Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(WellcomeActivity.this, getShortcutIconRes()));
		addShortcutIntent.putExtra("duplicate", false);
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.setClass(WellcomeActivity.this,getShortcutTargetClass());
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		sendBroadcast(addShortcutIntent);
	}

	protected Class getShortcutTargetClass() {
		return WellcomeActivity.class;
	}

	/**
	 * 判断应用是否已经快捷启动图标 分为两种情况参数不同
	 * 
	 * @return true 为已经存在快捷方式，false为不存在
	 */
	public boolean isShortcutInstalled() {
		boolean isInstallShortcut = false;
		final ContentResolver cr = getContentResolver();
		// The launcher provider authority is chosen by SDK level, using launcher2 from API 8 on.
		final String AUTHORITY = Build.VERSION.SDK_INT >= 8 ? "com.android.launcher2.settings" : "com.android.launcher.settings";
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");

		Cursor c = cr.query(CONTENT_URI, new String[] { "iconPackage" }, "title=?", new String[] { getString(R.string.app_name) }, null);
		// Only the first row titled with the app name is checked, and it counts only if its
		// iconPackage is this package; a null cursor, e.g. when the provider is absent, gives
		// false.
		if (null != c && c.getCount() > 0) {
			c.moveToFirst();
			if (getPackageName().equals(c.getString(0))) {
				isInstallShortcut = true;
			}
		}
		if (null != c) {
			c.close();
		}
		return isInstallShortcut;
	}
}

/*
 * Forces a day or night ui mode onto an activity's resources and then applies its theme, keeping
 * the chosen mode in a static field shared by all instances. The constructor without a mode reads
 * the saved mode from default shared preferences, falling back to the system night bits, and later
 * changes are written back there. The constructor that takes a mode keeps no preferences, so its
 * changes are not saved. switchToDay and switchToNight rewrite the configuration and recreate the
 * activity so the change shows.
 */
package net.nornevo.reader.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

/**
 * Helper class for handling Activity night mode themes
 */
public class NightModeHelper {
    private static final String PREF_NIGHT_MODE = "nightModeState";
    /**
     * Zero equals Configuration.UI_MODE_NIGHT_UNDEFINED and means unset; passing a mode of zero to
     * a constructor leaves it unset, so the next instance sets it again.
     */
    private static int currentMode = 0;

    private SharedPreferences prefs;
    private WeakReference<Activity> activityRef;

    public NightModeHelper(Activity activity, int theme) {
        int mode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        applyTheme(activity, theme, prefs.getInt(PREF_NIGHT_MODE, mode));
    }

    public NightModeHelper(Activity activity, int theme, int mode) {
        applyTheme(activity, theme, mode);
    }

    private void applyTheme(Activity activity, int theme, int mode) {
        activityRef = new WeakReference<>(activity);

        // Only the first instance takes the given mode; later ones keep the current one.
        if (currentMode == 0) {
            currentMode = mode;
        }

        applyNightMode(currentMode);
        activity.setTheme(theme);
    }

    private void applyNightMode(int mode) {
        Activity activity = activityRef.get();
        if (activity == null) {
            throw new IllegalStateException("Activity went away?");
        }

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Clears only the night bits of uiMode and ORs in the new mode, so the ui mode type bits
        // are kept.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | mode;
        activity.getResources().updateConfiguration(config, null);
        currentMode = mode;
        if (prefs != null) {
            prefs.edit().putInt(PREF_NIGHT_MODE, currentMode).apply();
        }
    }

    public static int getCurrentMode() {
        return currentMode;
    }

    /**
     * Any mode other than UI_MODE_NIGHT_YES, including unset, switches to night.
     */
    public void toggleMode() {
        if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
            switchToDay();
        } else {
            switchToNight();
        }
    }

    public void switchToDay() {
        applyNightMode(Configuration.UI_MODE_NIGHT_NO);
        // applyNightMode has already thrown if the activity was collected, so recreate runs on
        // that same activity and reloads its views under the new configuration.
        activityRef.get().recreate();
    }

    public void switchToNight() {
        applyNightMode(Configuration.UI_MODE_NIGHT_YES);
        activityRef.get().recreate();
    }
}

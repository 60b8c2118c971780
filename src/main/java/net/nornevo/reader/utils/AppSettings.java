/*
 * Reads and writes reader, theme, download and account settings, plus cached JSON for first pages,
 * through one lazily created AppSettings object that keeps the application context from
 * ComicKongApp. Many accessors open the private "settings" SharedPreferences on each call, reading
 * with a fixed default or writing one key and calling commit(), which writes synchronously and
 * returns a success flag left unchecked here. The remaining accessors, covering the download
 * directory, lock password, history limit, identities, login account, two reader options and all
 * cached JSON, go through ComicKongApp's get/put helpers ending in 2 instead. The cache methods
 * build their keys from AppConstants, and the category getter substitutes a generated placeholder
 * JSON when nothing is stored.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.result.CategoryListResult;
import net.nornevo.reader.model.animation.Category;

public final class AppSettings implements Serializable {

	private static final long serialVersionUID = 6194149177665981540L;
	/**
	 * Shared instance; null until the first getInstance call creates it.
	 */
	private static AppSettings instance = null;
	/**
	 * Captured once in the constructor and used by every SharedPreferences call here, so
	 * ComicKongApp.getInstance() must already return a context before getInstance is first called,
	 * or the first preference call fails on a null context.
	 */
	private Context context = null;

	private static final String SETTINGS_PREFS_NAME = "settings";

	/**
	 * Each KEY_ string is the exact name stored in preferences; renaming one leaves values saved
	 * under the old name unread, and the getter then returns its default.
	 */
	private static final String KEY_IS_LAND_SCREEN = "isLandScreen"; 
	private static final String KEY_IS_FIRST_TIME = "isFirstTime"; 
	private static final String KEY_IS_REGISTER_AOD = "isRegisterAod"; 
	private static final String KEY_SHOW_MODE = "showMode"; 
	private static final String KEY_DIV_MODE = "divMode";
	private static final String KEY_THEME_MODE = "themeMode";
	private static final String KEY_THEME_TIME_START = "themeTimeStart";
	private static final String KEY_THEME_TIME_END = "themeTimeEnd";
	private static final String KEY_IS_RIGHT_DIRECTION = "isRightDirection";
	private static final String KEY_IS_LEFT_NAIL = "isLeftNail";
	private static final String KEY_IS_LEFT_MODE = "isLeftMode";
	private static final String KEY_IS_AUTO_DIV = "isAutoDiv"; // 是否启用自动横竖切割
	private static final String KEY_IS_FORCE_DIV = "isForceDiv"; // 是否启用强制横竖切割
	private static final String KEY_GLOBAL_SWITCH = "global_switch";
	private static final String KEY_COMIC_UPDATE_SWITCH = "comic_update_switch";
	private static final String KEY_IS_VOLUME_CONTROL = "isVolumeControl";
	private static final String KEY_MAIN_TIME_STAMP = "mainTimeStamp";
	private static final String KEY_TAIL_TIME_STAMP = "tailTimeStamp";
    private static final String KEY_SCREEN_ORIENTATION = "screen_orientation"; // 屏幕方向
    private static final String KEY_SCREEN_ORIENTATION_LOCK = "screen_orientation_lock"; // 屏幕方向锁定
    private static final String KEY_SLIDE_DIRECTION_MODE = "slideDirectionMode";
    private static final String KEY_SHADOW_COLOR_STYLE = "shadowColorStyle";
    private static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_NAVIGATION_CHART = "navigationchart";
    private static final String KEY_PROMPT_WHILE_READING = "PromtWhileReading";
    private static final String KEY_BITMAP_DIVIDE_MODE = "bitmap_divide_mode";
    private static final String KEY_READER_BACKGROUND = "readerBackground";


    private static final String KEY_DOWNLOAD_DIR = "down_dir";
    private static final String KEY_LOCK_PASSWORD = "lock_pwd"; // 锁屏密码
    public static final String KEY_SDCARD_TYPE = "sdcard_type";
	public static final String KEY_HISTORY_DEADLINE = "historyDeadline"; // 阅读历史保留期限
    /**
     * Same strings as AppConstants.KEY_DEVICE_IDENTITY and, on the next line,
     * AppConstants.KEY_SERVICE_IDENTITY, so code passing either class's constant to ComicKongApp's
     * string helpers reaches the same entry.
     */
    private static final String KEY_DEVICE_IDENTITY = "device_indentity";
    private static final String KEY_SERVICE_IDENTITY = "service_indentity";
    private static final String KEY_LOGIN_ACCOUNT = "login_account";
    public static final String KEY_ALLOW_CELLNET_DOWNLOAD = "AllowCellnetDownload"; // 是否允许2G/3G/4G网络下载

    /**
     * Private so that objects come only from getInstance.
     */
    private AppSettings() {
		context = ComicKongApp.getInstance();
    }

	/**
	 * Check-then-create with no lock: the first caller builds the object and later callers receive
	 * that same object.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}

		return instance;
	}


	public int getThemeMode() {
		// The preferences are fetched on every call rather than cached in a field; returns 0 when
		// the key has never been written.
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getInt(KEY_THEME_MODE, 0);
	}

	public void setThemeMode(int mode) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(KEY_THEME_MODE, mode);
		// commit() blocks until the write finishes and returns a boolean that this setter
		// discards; every other commit-based setter here follows the same pattern.
		edit.commit();
	}

	public String getThemeTimeStart() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// TimeUtils.getTodayAt22() runs on every call, because Java evaluates the default argument
		// before getString looks up the key; its result is returned only when no value is stored.
		return mPrefs.getString(KEY_THEME_TIME_START, TimeUtils.getTodayAt22());
	}

	public void setThemeTimeStart(String v) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(KEY_THEME_TIME_START, v);
		edit.commit();
	}

	public String getThemeTimeEnd() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// As with the start time, TimeUtils.getTodayAt08() is evaluated on each read and used only
		// when the key is absent.
		return mPrefs.getString(KEY_THEME_TIME_END, TimeUtils.getTodayAt08());
	}

	public void setThemeTimeEnd(String v) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(KEY_THEME_TIME_END, v);
		edit.commit();
	}

	public int getDivMode() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getInt(KEY_DIV_MODE, 0);
	}

	public void setDivMode(int mode) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(KEY_DIV_MODE, mode);
		edit.commit();
	}

	public boolean isVolumeControl() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_IS_VOLUME_CONTROL, false);
	}

	public void setVolumeControl(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_VOLUME_CONTROL, b);
		edit.commit();
	}

	public boolean isGlobalSwitch() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so the switch reads as on until setGlobalSwitch stores false.
		return mPrefs.getBoolean(KEY_GLOBAL_SWITCH, true);
	}

	public void setGlobalSwitch(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_GLOBAL_SWITCH, b);
		edit.commit();
	}

	public boolean isComicUpdateSwitch() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_COMIC_UPDATE_SWITCH, true);
	}

	public void setComicUpdateSwitch(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_COMIC_UPDATE_SWITCH, b);
		edit.commit();
	}

	public boolean isFirstTime() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns true until setFirstTime stores false, since an absent key defaults to true.
		return mPrefs.getBoolean(KEY_IS_FIRST_TIME, true);
	}

	public void setFirstTime(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_FIRST_TIME, b);
		edit.commit();
	}

	public boolean isRegisterAod() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_IS_REGISTER_AOD, true);
	}

	public void setRegisterAod(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_REGISTER_AOD, b);
		edit.commit();
	}

	public int getShowMode() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to 1 when unset; neither this getter nor the setter checks the range of the
		// int.
		return mPrefs.getInt(KEY_SHOW_MODE, 1);
	}

	public void setShowMode(int showMode) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(KEY_SHOW_MODE, showMode);
		edit.commit();
	}

	public boolean isLandScreen() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_IS_LAND_SCREEN, false);
	}

	public void setLandScreen(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_LAND_SCREEN, b);
		edit.commit();
	}

	public boolean isRightDirection() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_IS_RIGHT_DIRECTION, true);
	}

	public void setRightDirection(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_RIGHT_DIRECTION, b);
		edit.commit();
	}

	public boolean isLeftNail() {
        // Reads through ComicKongApp's getBoolean2 rather than the SharedPreferences file the
        // neighbouring getters open, so only setLeftNail, which uses putBoolean2 with the same
        // key, changes what this returns.
        return ComicKongApp.getInstance().getBoolean2(KEY_IS_LEFT_NAIL, false);
	}

	public void setLeftNail(boolean b) {
        ComicKongApp.getInstance().putBoolean2(KEY_IS_LEFT_NAIL, b);
	}

	public void setLeftMode(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_LEFT_MODE, b);
		edit.commit();
	}

	public boolean isAutoDiv() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_IS_AUTO_DIV, true);
	}

	public void setAutoDiv(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_AUTO_DIV, b);
		edit.commit();
	}

	public boolean isForceDiv() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getBoolean(KEY_IS_FORCE_DIV, false);
	}

	public void setForceDiv(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_IS_FORCE_DIV, b);
		edit.commit();
	}

	public long getMainTimeStamp() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// Both timestamps default to 0L when never written.
		return mPrefs.getLong(KEY_MAIN_TIME_STAMP, 0L);
	}

	public void setMainTimeStamp(long value) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong(KEY_MAIN_TIME_STAMP, value);
		edit.commit();
	}

	public long getTailTimeStamp() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		return mPrefs.getLong(KEY_TAIL_TIME_STAMP, 0L);
	}

	public void setTailTimeStamp(long value) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong(KEY_TAIL_TIME_STAMP, value);
		edit.commit();
	}

    public void setShadowColorStyle(int value) {
        // Stored through ComicKongApp's putInt2; getShadowColorStyle reads it back with getInt2
        // and a default of 0.
        ComicKongApp.getInstance().putInt2(KEY_SHADOW_COLOR_STYLE, value);
    }

    public int getShadowColorStyle() {
        return ComicKongApp.getInstance().getInt2(KEY_SHADOW_COLOR_STYLE,0);
    }

    public int getSlideDirectionMode() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getInt(KEY_SLIDE_DIRECTION_MODE, 1);
    }

    public void setSlideDirectionMode(int value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(KEY_SLIDE_DIRECTION_MODE, value);
        edit.commit();
    }

    public int getBitmapDivideMode() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getInt(KEY_BITMAP_DIVIDE_MODE, 1);
    }

    public void setBitmapDivideMode(int value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(KEY_BITMAP_DIVIDE_MODE, value);
        edit.commit();
    }

    public int getReaderBackground() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 2 when no background has been stored.
        return mPrefs.getInt(KEY_READER_BACKGROUND, 2);
    }

    public void setReaderBackground(int value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(KEY_READER_BACKGROUND, value);
        edit.commit();
    }

    public int getScreenOrientation() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getInt(KEY_SCREEN_ORIENTATION, 1);
    }

    public void setScreenOrientation(int value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(KEY_SCREEN_ORIENTATION, value);
        edit.commit();
    }

    /**
     * Returns a boxed Boolean made from the primitive result of getBoolean, default true, so the
     * returned object is never null.
     */
    public Boolean isScreenOrientationLock() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(KEY_SCREEN_ORIENTATION_LOCK, true);
    }

    /**
     * value is unboxed to call putBoolean, so passing null throws NullPointerException before
     * anything is written.
     */
    public void setScreenOrientationLock(Boolean value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(KEY_SCREEN_ORIENTATION_LOCK, value);
        edit.commit();
    }

    public Boolean isNightMode() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(KEY_NIGHT_MODE, true);
    }

    /**
     * Same unboxing rule as setScreenOrientationLock, and setNavigationChart below also follows
     * it: a null argument throws before the write.
     */
    public void setNightMode(Boolean value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(KEY_NIGHT_MODE, value);
        edit.commit();
    }

    public Boolean isNavigationChart() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(KEY_NAVIGATION_CHART, true);
    }

    public void setNavigationChart(Boolean value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(KEY_NAVIGATION_CHART, value);
        edit.commit();
    }

    public Boolean isPromptWhileReading() {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(KEY_PROMPT_WHILE_READING, true);
    }

    public void setPromptWhileReading(boolean value) {
        final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean(KEY_PROMPT_WHILE_READING, value);
        edit.commit();
    }

    public boolean isAllowCellnetDownload() {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to false until setAllowCellnetDownload stores a value.
		return mPrefs.getBoolean(KEY_ALLOW_CELLNET_DOWNLOAD, false);
	}

    public void setAllowCellnetDownload(boolean b) {
		final SharedPreferences mPrefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_ALLOW_CELLNET_DOWNLOAD, b);
		edit.commit();
	}

    public String getDownloadDir() {
        // Passes the empty string as the default to getString2.
        return ComicKongApp.getInstance().getString2(KEY_DOWNLOAD_DIR, "");
    }

    public void setDownloadDir(String value) {
        ComicKongApp.getInstance().putString2(KEY_DOWNLOAD_DIR, value);
    }
	public String getLockPassword() {
        return ComicKongApp.getInstance().getString2(KEY_LOCK_PASSWORD, "");
	}

    public void setLockPassword(String value) {
        ComicKongApp.getInstance().putString2(KEY_LOCK_PASSWORD, value);
    }

	public int getHistoryDeadline() {
        // Defaults to 30 when unset; the int is stored and returned without a range check.
        return ComicKongApp.getInstance().getInt2(KEY_HISTORY_DEADLINE, 30);
	}

    public void setHistoryDeadline(int value) {
        ComicKongApp.getInstance().putInt2(KEY_HISTORY_DEADLINE, value);
    }
    /**
     * type 1 selects KEY_FREE_COMICS_FIRST_PAGE, type 2 selects KEY_FREE_COMICS_HOT_FIRST_PAGE,
     * and any other type keeps the first key. The subscription id is then appended, so type 2 with
     * id "42" stores under "free_comics_hot_first_page_data42".
     */
    public void saveFreeComicsFirstPageData(String jsonData, int type, String subscriptionId) {
        String key = AppConstants.KEY_FREE_COMICS_FIRST_PAGE;
        switch (type) {
            case 1:
                key = AppConstants.KEY_FREE_COMICS_FIRST_PAGE;
                break;
            case 2:
                key = AppConstants.KEY_FREE_COMICS_HOT_FIRST_PAGE;
                break;
        }
        // String concatenation turns a null subscriptionId into the text "null", so type 1 with a
        // null id stores under "free_comics_first_page_datanull".
        key = key + subscriptionId;
        ComicKongApp.getInstance().putString2(key, jsonData);
    }
    /**
     * Rebuilds the key exactly as saveFreeComicsFirstPageData does, so it must receive the same
     * type and subscriptionId used when saving, or the key differs and the saved JSON is not
     * found.
     */
    public String getFreeComicsFirstPage(int type, String subscriptionId) {
        String key = AppConstants.KEY_FREE_COMICS_FIRST_PAGE;
        switch (type) {
            case 1:
                key = AppConstants.KEY_FREE_COMICS_FIRST_PAGE;
                break;
            case 2:
                key = AppConstants.KEY_FREE_COMICS_HOT_FIRST_PAGE;
                break;
        }
        key = key + subscriptionId;
        // Logs the computed key through Logger2.e on every read.
        Logger2.e("getFreeComicsFirstPage", key);
        String jsonData = ComicKongApp.getInstance().getString2(key, null);
        if (TextUtils.isEmpty(jsonData)) {
            // 缓存为空时不构建默认数据
        }
        return jsonData;
    }
    public void setFreeAnimationsNewFirstPage(String value) {
        ComicKongApp.getInstance().putString2(AppConstants.KEY_FREE_ANIMATIONS_NEW_FIRST_PAGE, value);
    }

    public String getFreeAnimationsNewFirstPage() {
        return ComicKongApp.getInstance().getString2(AppConstants.KEY_FREE_ANIMATIONS_NEW_FIRST_PAGE, null);
    }

    public void setFreeAnimationsCategoryFirstPage(String value) {
        ComicKongApp.getInstance().putString2(AppConstants.KEY_FREE_ANIMATIONS_CATEGORY_FIRST_PAGE, value);
    }
    /**
     * Writes under the caller's exact key with no prefix or suffix; getCachedValue reads entries
     * by the same exact key.
     */
    public void saveValue(String key, String value) {
        ComicKongApp.getInstance().putString2(key, value);
    }
    /**
     * Unlike the other animation getters, this one replaces a null or empty stored value with the
     * output of buildEmptyCategoryListJson, which is itself null if serialization fails.
     */
    public String getFreeAnimationsCategoryFirstPage() {
        String jsonData = ComicKongApp.getInstance().getString2(AppConstants.KEY_FREE_ANIMATIONS_CATEGORY_FIRST_PAGE, null);
        if (TextUtils.isEmpty(jsonData)) {
            // The placeholder is not written back to storage, so it is rebuilt and serialized on
            // every call until a real value is saved.
            jsonData = buildEmptyCategoryListJson();
        }

        return jsonData;
    }
    /**
     * Returns the string stored under key with null passed as the default, reading entries that
     * saveValue or the named setters wrote.
     */
    public String getCachedValue(String key, int type) {
        return ComicKongApp.getInstance().getString2(key, null);
    }
    public void setFreeAnimationsHotFirstPage(String value) {
        ComicKongApp.getInstance().putString2(AppConstants.KEY_FREE_ANIMATIONS_HOT_FIRST_PAGE, value);
    }

    public String getFreeAnimationsHotFirstPage() {
        return ComicKongApp.getInstance().getString2(AppConstants.KEY_FREE_ANIMATIONS_HOT_FIRST_PAGE, null);
    }

    /**
     * Builds a CategoryListResult holding new default Category objects and serializes it with the
     * app's shared ObjectMapper, yielding JSON for a placeholder list.
     */
    private String buildEmptyCategoryListJson() {
        CategoryListResult categoryList = new CategoryListResult();
        List<Category> list = new ArrayList<Category>();
        // Counts i from 30 down to 1, so exactly 30 entries are added; i itself is not used inside
        // the loop.
        for (int i = 30; i > 0; i--) {
            list.add(new Category());
        }
        categoryList.setResults(list);
        String jsonData = null;
        try {
            jsonData = ComicKongApp.getInstance().getObjectMapper().writeValueAsString(categoryList);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

	public String getDeviceIdentity() {
        // Both identity getters pass the empty string as the default to getString2.
        return ComicKongApp.getInstance().getString2(KEY_DEVICE_IDENTITY, "");
	}

    public void setDeviceIdentity(String value) {
        ComicKongApp.getInstance().putString2(KEY_DEVICE_IDENTITY, value);
    }

	public String getServiceIdentity() {
        return ComicKongApp.getInstance().getString2(KEY_SERVICE_IDENTITY, "");
	}

    public void setServiceIdentity(String value) {
        ComicKongApp.getInstance().putString2(KEY_SERVICE_IDENTITY, value);
    }

    public String getLoginAccount() {
        return ComicKongApp.getInstance().getString2(KEY_LOGIN_ACCOUNT, "");
    }

    public void setLoginAccount(String value) {
        ComicKongApp.getInstance().putString2(KEY_LOGIN_ACCOUNT, value);
    }

}

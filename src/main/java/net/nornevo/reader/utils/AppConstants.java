/*
 * Holds app-wide fixed values (directory and file names, size and time limits, request codes,
 * status and mode codes, preference keys and action strings), a few mutable static flags and
 * counters that any code can read or change, and suffix checks that sort file paths into zip-like,
 * other-archive and image groups. The suffix checks lowercase the path and compare its ending
 * against literal lists written inside each method. They never read IMAGE_EXTENSIONS or
 * ARCHIVE_EXTENSIONS, so each array and its checks must be edited together. Nothing here needs an
 * instance or a particular call order.
 */
package net.nornevo.reader.utils;

import java.util.Locale;

public class AppConstants {

	
	public static final String APP_DIR_NAME = "nornevo";

	public static final String COVER_DIR_NAME = "cover";
	public static final String TEMP_FILE_SUFFIX = ".temp";
    public static final String PHOTO_DIR_NAME = "photo";

	public static final String SHARE_TEMP_FILE_NAME = "share_tmp.png";
	public static final int MAX_BITMAP_DIMENSION = 2048;
	public static final int IMAGE_SIZE_SMALL = 180; // 小图
	public static final int IMAGE_SIZE_LARGE = 240; // 大图

	/**
	 * Sixteen request codes, 2001 through 2016, each equal to the number in its name; a new code
	 * must not reuse one of these values, or two requests would share it.
	 */
	public static final int REQUEST_CODE_2001 = 2001;
	public static final int REQUEST_CODE_2002 = 2002;
	public static final int REQUEST_CODE_2003 = 2003;
	public static final int REQUEST_CODE_2004 = 2004;
	public static final int REQUEST_CODE_2005 = 2005;
	public static final int REQUEST_CODE_2006 = 2006;
	public static final int REQUEST_CODE_2007 = 2007;
	public static final int REQUEST_CODE_2008 = 2008;
	public static final int REQUEST_CODE_2009 = 2009;
	public static final int REQUEST_CODE_2010 = 2010;
	public static final int REQUEST_CODE_2011 = 2011;
    public static final int REQUEST_CODE_2012 = 2012;
    public static final int REQUEST_CODE_2013 = 2013;
    public static final int REQUEST_CODE_2014 = 2014;
    public static final int REQUEST_CODE_2015 = 2015;
    public static final int REQUEST_CODE_2016 = 2016;

	public static final String COMIC_TRACE_TAG = "comic_trace";

	/**
	 * Resolves to "nornevo/diagnostic-report/android", a relative path with no leading separator.
	 */
	public static final String DIAGNOSTIC_REPORT_PATH = APP_DIR_NAME + "/diagnostic-report/android";

	public static final String REPORT_KEY_SHORT = "YOUR_REPORT_KEY_SHORT";
	public static final String REPORT_KEY_LONG = "YOUR_REPORT_KEY_LONG";

	/**
	 * Each action string is the package name "net.nornevo.reader." followed by the constant's own
	 * name, a pattern the second block of actions further down also follows.
	 */
	public static final String ACTION_ANIMATION_EPISODE_UI = "net.nornevo.reader.ACTION_ANIMATION_EPISODE_UI";

	public static final String ACTION_DOWNLOAD_DISK_FULL = "net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL";

	public static final String ACTION_ADD_DOWNLOAD = "net.nornevo.reader.ACTION_ADD_DOWNLOAD";

    public static final String ACTION_ANIMATION_EPISODE = "net.nornevo.reader.ACTION_ANIMATION_EPISODE";

    public static final String ACTION_ANIMATION_TOP_AD = "net.nornevo.reader.ACTION_ANIMATION_TOP_AD";

	/**
	 * Same file name, "settings", as the private SETTINGS_PREFS_NAME in AppSettings, so both name
	 * one preferences file.
	 */
	public static final String SETTINGS_PREFS_NAME = "settings";

	public static final String HTTP_SCHEME = "http";
	public static final String PATH_SEPARATOR = "/";

	/**
	 * 10 * (1024 * 1024) = 10 * 1,048,576 = 10,485,760 bytes, which is 10 MiB.
	 */
	public static final int MAX_FILE_SIZE = 10 * (1024 * 1024);

	/**
	 * 30 * 1000 = 30,000 milliseconds, which is 30 seconds; the int product is widened to long on
	 * assignment.
	 */
	public static final long TIMEOUT_MILLIS = 30 * 1000;

	/**
	 * Seven status codes numbered 0 to 6 with no gaps; callers compare plain ints, so nothing here
	 * rejects a value outside that range.
	 */
	public final static int STATUS_IDLE = 0;
	public final static int STATUS_QUEUED = 1;
	public final static int STATUS_RUNNING = 2;
	public final static int STATUS_PAUSED = 3;
	public final static int STATUS_DONE = 4;
	public final static int STATUS_FAILED = 5;
	public final static int STATUS_CANCELLED = 6;

	/**
	 * The flag, sort and scroll groups each start at 0 and reuse the same small integers, so a
	 * bare value such as 1 does not say which group it came from; 0 is the off or none value in
	 * all three.
	 */
	public final static int FLAG_OFF = 0;
	public final static int FLAG_ON = 1;

	public final static int SORT_NONE = 0;
	public final static int SORT_ASC = 1;
	public final static int SORT_DESC = 2;

	public final static int SCROLL_NONE = 0;
	public final static int SCROLL_HORIZONTAL = 1;
	public final static int SCROLL_VERTICAL = 2;

	public static final String THUMBS_DIR_NAME = ".thumbs";

    public static final String COMIC_ERROR_TAG = "comic_error";


	/**
	 * Plain public static fields with no locking or volatile; any class can overwrite them, and
	 * they start at the values shown until some caller assigns new ones.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static boolean isPaused = false;
    public static final String PREF_KEY_HOT_DATA = "pref_key_store_hot_data";
    public static final String PREF_KEY_NEW_DATA = "pref_key_store_new_data";
    public static final String PREF_KEY_BANNER_DATA = "pref_key_store_banner_data";
	public static boolean isSyncEnabled = true;
	public static boolean isCacheEnabled = true;
	public static boolean isNotifyEnabled = true;
	public static int pageMode = 2;
	public static boolean isSmoothScroll = true;
	public static boolean isDebugMode = false;


	/**
	 * Task state reachable only through the accessors below, which read and write these fields
	 * directly without locking, so a read followed by a set of pendingTaskCount is two separate
	 * steps.
	 */
	private static int pendingTaskCount = 0;
	private static Thread workerThread = null;
	private static boolean isWorking = false;

	public static int getPendingTaskCount() {
		return pendingTaskCount;
	}

	public static void setPendingTaskCount( int value) {
		pendingTaskCount = value;
	}

	public static Thread getWorkerThread() {
		return workerThread;
	}

	public static void setWorkerThread( Thread value) {
		workerThread = value;
	}

	public static boolean isWorking() {
		return isWorking;
	}

	public static void setWorking( boolean value) {
		isWorking = value;
	}

	//TimeStamp
	public static long lastUpdateTime = -1;

	/**
	 * The same five suffixes, without dots, that isNornevoImageFile tests.
	 */
	public static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "png", "bmp", "jpeg", "nornevo"};
    /**
     * The four suffixes isZipFile tests followed by the nineteen isArchiveFile tests, twenty-three
     * in all.
     */
    public static final String[] ARCHIVE_EXTENSIONS = new String[]{"zip", "rar", "tar", "tgz", "cbz", "cbr", "7z", "gz", "bz2", "xz", "jar", "cab", "tbz", "bz", "arj", "lzma", "xar", "iso", "bzip2", "zipx", "mtb", "deb", "rpm"};

	/**
	 * Returns true only when the lowercased path ends in .zip, .rar, .tar or .tgz; when
	 * AppUtils.isNullOrNotAvailable flags the path, the result stays false and no lowercasing
	 * happens.
	 */
	public static boolean isZipFile( String filePath) {
		boolean result = false;
		if (!AppUtils.isNullOrNotAvailable(filePath)) {
			// Locale.ROOT makes the lowercasing independent of the device language, so "BOOK.ZIP"
			// becomes "book.zip" on every device.
			filePath = filePath.toLowerCase( Locale.ROOT);
			if (filePath.endsWith(".zip") ||
				filePath.endsWith(".rar") ||
				filePath.endsWith(".tar") ||
				filePath.endsWith(".tgz")){
				result = true;
			}
		}

		return result;
	}

	/**
	 * Tests the archive suffixes isZipFile leaves out; no ending is a suffix of another across the
	 * two lists, so one path never makes both return true. For example, "x.tgz" ends in "tgz"
	 * rather than ".gz", so isZipFile returns true for it and this method returns false.
	 */
	public static boolean isArchiveFile( String filePath) {
		boolean result = false;

		if (!AppUtils.isNullOrNotAvailable(filePath)) {
			filePath = filePath.toLowerCase( Locale.ROOT);

			if( filePath.endsWith(".cbz") ||
				filePath.endsWith(".cbr") ||
				filePath.endsWith(".7z") ||
				filePath.endsWith(".gz") ||
				filePath.endsWith(".bz2") ||
				filePath.endsWith(".xz") ||
				filePath.endsWith(".jar") ||
				filePath.endsWith(".cab") ||
				filePath.endsWith(".tbz") ||
				filePath.endsWith(".bz") ||
				filePath.endsWith(".arj") ||
				filePath.endsWith(".lzma") ||
				filePath.endsWith(".xar") ||
				filePath.endsWith(".iso") ||
				filePath.endsWith(".bzip2") ||
				filePath.endsWith(".zipx") ||
				filePath.endsWith(".mtb") ||
				filePath.endsWith(".deb") ||
				filePath.endsWith(".rpm"))
				result = true;
		}

		return result;
	}

	/**
	 * Compares trailing letters with no leading dot, so any path whose last letters are jpg, png,
	 * bmp or jpeg matches, dot or not; lowercasing here uses the device's default locale, unlike
	 * the ROOT locale of the archive checks.
	 */
	public static boolean isImageFile( String filePath) {
		boolean result = false;
		if (!AppUtils.isNullOrNotAvailable(filePath)) {
			filePath = filePath.toLowerCase( Locale.getDefault());
			if (filePath.endsWith("jpg") || filePath.endsWith("png") || filePath.endsWith("bmp") || filePath.endsWith("jpeg"))
				result = true;
		}

		return result;
	}

	/**
	 * Same as isImageFile plus "nornevo". Since that is also APP_DIR_NAME, a path ending in
	 * "/nornevo" returns true.
	 */
	public static boolean isNornevoImageFile( String filePath) {
		boolean result = false;
		if (!AppUtils.isNullOrNotAvailable(filePath)) {
			filePath = filePath.toLowerCase( Locale.getDefault());
			if (filePath.endsWith("jpg") || filePath.endsWith("png") || filePath.endsWith("bmp") || filePath.endsWith("jpeg") || filePath.endsWith("nornevo"))
				result = true;
		}

		return result;
	}

	public AppConstants() {
		
	}


    // 缓存key值
    // 漫画
    public static final String KEY_FREE_COMICS_FIRST_PAGE = "free_comics_first_page_data";
    /**
     * AppSettings appends a subscription id to KEY_FREE_COMICS_FIRST_PAGE and to this hot key
     * before storing, so each saved entry's name is the key string followed by that id.
     */
    public static final String KEY_FREE_COMICS_HOT_FIRST_PAGE = "free_comics_hot_first_page_data";
    public static final String KEY_FREE_COMICS_CATEGORY_FIRST_PAGE = "free_comics_category_first_page_data";

    // 免费动画-最新
    public static final String KEY_FREE_ANIMATIONS_NEW_FIRST_PAGE = "free_animations_new_first_page_data";
    // 免费动画-最热
    public static final String KEY_FREE_ANIMATIONS_HOT_FIRST_PAGE = "free_animations_hot_first_page_data";
    // 免费动画-分类
    public static final String KEY_FREE_ANIMATIONS_CATEGORY_FIRST_PAGE = "free_animations_category_first_page_data";
    // 设备标识
    public static final String KEY_DEVICE_IDENTITY = "device_indentity";
    // 服务号标识
    public static final String KEY_SERVICE_IDENTITY = "service_indentity";
    public static final String KEY_BRIGHTNESS_NUM = "brightness_num";
    public static final String KEY_LOGOUT_TOKEN_QUEUE = "logout_token_queue";

    public static final String ACTION_DOWNLOAD_CHANGED = "net.nornevo.reader.ACTION_DOWNLOAD_CHANGED";

    public static final String ACTION_DOWNLOAD_EPISODE_FINISHED = "net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED";

    public static final String ACTION_HISTORY_CHANGED = "net.nornevo.reader.ACTION_HISTORY_CHANGED";

    public static final String ACTION_GET_USER = "net.nornevo.reader.ACTION_GET_USER";

    public static final String ACTION_USER_CHG_AVATAR = "net.nornevo.reader.ACTION_USER_CHG_AVATAR";

    public static final String ACTION_CHG_LOGIN_USER = "net.nornevo.reader.ACTION_CHG_LOGIN_USER";

    public static final String ACTION_MULTI_USER_REFRESH = "net.nornevo.reader.ACTION_MULTI_USER_REFRESH";

    public static final String ACTION_MULTI_USER_LONGCLICK = "net.nornevo.reader.ACTION_MULTI_USER_LONGCLICK";

    public static final String ACTION_USER_REGISTER_SUCCESS = "net.nornevo.reader.ACTION_USER_REGISTER_SUCCESS";

    public static final String ACTION_USER_SYN_DATA_UPDATE = "net.nornevo.reader.ACTION_USER_SYN_DATA_UPDATE";

    public static final String ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED = "net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED";
}

/*
 * Application object that sets up process-wide services once in onCreate and hands them out
 * through a static instance. These services are logback logging to logcat and a rolling HTML file,
 * a crash handler, a main-thread handler, a background HandlerThread, a cached thread pool and a
 * lenient Jackson ObjectMapper. The Volley request queue, image cache and image loader are built
 * lazily on first use. It also wraps the "settings" SharedPreferences, copies stored settings into
 * AppConstants at launch, and tracks open activities under a lock so they can be finished
 * together. The handler, executor and mapper getters return null until onCreate has run.
 */
package net.nornevo.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import app.share.ShareHelper;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.ResolvingHurlStack;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.ui.fresco.FrescoInitializer;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.CrashHandler;
import net.nornevo.reader.utils.DeviceUtils;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.SyncScheduler;
import net.nornevo.reader.utils.cache.ImageCache;

import org.slf4j.LoggerFactory;

public class ComicKongApp extends MultiDexApplication {

	/**
	 * Set in onCreate; getInstance and the static log method return or use it, so they need
	 * onCreate to have run first.
	 */
	private static ComicKongApp instance;
	private static ShareHelper serviceLocator;
	
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private ImageCache imageCache;
	private Handler mainHandler;
	private Thread mainThread;
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	/**
	 * Activities registered through addActivity; adding, finishing all and replacing happen while
	 * holding activityLock.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	private static Object activityLock = new Object();
	public static final String PREFS_NAME = "settings";

	private SharedPreferences prefs;

	private ObjectMapper objectMapper;
	private ExecutorService executorService;

	private Activity currentActivity;
	
	public static final boolean DEBUG_MODE = AppConfig.DEBUG;
	
	/**
	 * Starts empty and is replaced by the channel read from ApiConfig at the end of onCreate.
	 */
	private String channelId = "";

	public static ComicKongApp getInstance() {
		return instance;
	}

	private void setInstance(ComicKongApp instance) {
		ComicKongApp.instance = this;
	}
	
	public static ShareHelper getServiceLocator() {
		return serviceLocator;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that getInstance works for everything initialized below.
        setInstance(this);
        // Push registration with MiPushClient happens only when AppUtils.isGoogleVersion returns
        // true.
        if(AppUtils.isGoogleVersion(this)){
        	MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID","YOUR_MIPUSH_APP_KEY");
        }
        serviceLocator = ShareHelper.getInstance();
        FrescoInitializer.init(this);
        // Logging is configured before the startup line below is written.
        initLogging();
        try {
			// Logs version, BUILD_ID meta-data, free cache space and device info; the space is
			// integer-divided to whole megabytes, e.g. 524288000 bytes gives 500MB.
			StorageUtils.logDebug(AppUtils.getAppVersionName(this)+"###"+AppUtils.getApplicationInfo2(this).metaData.getString("BUILD_ID")+"### usable space " +(new File(AppUtils.getCacheDir(this)).getUsableSpace()/ (1024 * 1024))+"MB"+"###"+DeviceUtils.getUniqueDeviceId()+" ###system version:"+android.os.Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
		};
		CrashHandler crashHandler = CrashHandler.getInstance();
        // initialize the class
        crashHandler.init(this);
        initSettings();
        // Created on the main thread, so it posts to the main looper; mainThread is recorded for
        // the check in postToMainThread.
        mainHandler =  new Handler();
        mainThread = Thread.currentThread();
        backgroundThread = new HandlerThread("backHandlerThread");
        // The thread is started before getLooper is called, since its looper only exists once the
        // thread runs.
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Unknown JSON properties are ignored instead of failing deserialization.
        objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        executorService = Executors.newCachedThreadPool();
        channelId = ApiConfig.getChannelId(this);
    }

    private void initLogging() {
      // reset the default context (which may already have been initialized)
      // since we want to reconfigure it
      LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
      lc.reset();

      LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<ILoggingEvent>();
      encoder.setContext(lc);

      HTMLLayout layout = new HTMLLayout();
      layout.setContext(lc);
      // HTMLLayout turns each conversion into a table column, so every event becomes a row of
      // level, time, thread and message, written in UTF-8.
      layout.setPattern("%level%d{HH:mm:ss.SSS}%thread%msg");
      layout.start();
      encoder.setLayout(layout);
	  encoder.setCharset(Charset.forName("UTF-8"));

      encoder.start();



      RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
      
      TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
      SizeAndTimeBasedFNATP<ILoggingEvent> triggeringPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
      
      rollingPolicy.setContext(lc);

      // Rolled files are named per day under the cache log directory, and setMaxHistory(3) keeps
      // three rolled periods.
      rollingPolicy.setFileNamePattern(
              AppUtils.getCacheDir(this) + "/log/log_comic.%d{yyyy-MM-dd}.html");
      rollingPolicy.setMaxHistory(3);

      rollingPolicy.setParent(rollingFileAppender);
      rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(triggeringPolicy);
      rollingPolicy.start();
      
      triggeringPolicy.setContext(lc);
      // The file also rolls when the active file reaches 300MB.
      triggeringPolicy.setMaxFileSize("300MB");
      triggeringPolicy.setTimeBasedRollingPolicy(rollingPolicy);
      triggeringPolicy.start();

      rollingFileAppender.setContext(lc);
      // Entries are written here and moved into the dated names above on rollover.
      rollingFileAppender.setFile(
              AppUtils.getCacheDir(this) + "/log/log_comic.html");

      rollingFileAppender.setEncoder(encoder);

      rollingFileAppender.setRollingPolicy(rollingPolicy);

      rollingFileAppender.start();
      
      
      
      PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
      logcatEncoder.setContext(lc);
      // Logcat gets only the bare message.
      logcatEncoder.setPattern("%msg");
      logcatEncoder.start();



      LogcatAppender logcatAppender = new LogcatAppender();
      logcatAppender.setContext(lc);
      logcatAppender.setEncoder(logcatEncoder);
      logcatAppender.start();
      
      
      
      
      ch.qos.logback.classic.Logger debugLogger = (ch.qos.logback.classic.Logger) LoggerFactory
              .getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
      // The root logger writes only to logcat; logDebug and the static log end up here.
      debugLogger.addAppender(logcatAppender);
      
      ch.qos.logback.classic.Logger tracelogger = (ch.qos.logback.classic.Logger) LoggerFactory
              .getLogger("comic_trace");
      
      // Trace entries go to the HTML file at TRACE level and, through the root logger, to logcat
      // as well.
      tracelogger.setLevel(Level.toLevel("TRACE"));

      tracelogger.addAppender(rollingFileAppender);
      
      ch.qos.logback.classic.Logger errorlogger = (ch.qos.logback.classic.Logger) LoggerFactory
              .getLogger("comic_error");
      
      // The error logger only passes ERROR events, to the same HTML file and also to logcat via
      // the root.
      errorlogger.setLevel(Level.toLevel("ERROR"));

      errorlogger.addAppender(rollingFileAppender);
  }
    
    /**
     * Runs r inline when called on the thread that ran onCreate, otherwise queues it on the main
     * looper, so the call is synchronous or not depending on the caller's thread.
     */
    public void postToMainThread(Runnable r) {
    	if(Thread.currentThread()!= mainThread) {
    		mainHandler.post(r);
    	} else {
    		r.run();
    	}
    }
    
    public boolean isViewerProcess() {
    	return getPackageName().equals("net.nornevo.view");
    }
    
    /**
     * Always posts, even from the main thread, unlike postToMainThread.
     */
    public void postToMainThreadDelayed(Runnable r, int delayMillis) {
    	mainHandler.postDelayed(r, delayMillis);
    }
    
    /**
     * Tasks run one after another on the single background HandlerThread.
     */
    public void postToBackground(Runnable r) {
    	this.backgroundHandler.post(r);
    }
    
    public Handler getBackgroundHandler() {
    	return backgroundHandler;
    }
    
    public ObjectMapper getObjectMapper() {
		return objectMapper;
	}
    
    public ExecutorService getExecutorService() {
    	return executorService;
    }
    
    /**
     * The logging methods ignore null or empty messages; this one writes to the comic_trace
     * logger.
     */
    public void logTrace(String msg) {
    	if(TextUtils.isEmpty(msg)) {
    		return;
    	}
    	org.slf4j.Logger logger = LoggerFactory.getLogger("comic_trace");
    	logger.trace(msg);
    }
    
   
    public void logError(String msg) {
    	if(TextUtils.isEmpty(msg)) {
    		return;
    	}
      org.slf4j.Logger logger = LoggerFactory.getLogger("comic_error");
      logger.error(msg);
    }
    
    /**
     * A null or empty message drops the exception as well.
     */
    public void logErrorWithException(String msg, Throwable ex) {
    	if(TextUtils.isEmpty(msg)) {
    		return;
    	}
      org.slf4j.Logger logger = LoggerFactory.getLogger("comic_error");
      logger.error(msg, ex);
    }
    /**
     * Throws NullPointerException if called before onCreate has set the instance.
     */
    public static void log(String msg) {
        instance.logDebug(msg);
    }

    public void logDebug(String msg) {
    	if(TextUtils.isEmpty(msg)) {
    		return;
    	}
        org.slf4j.Logger logger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        logger.debug(msg);
      }

	/**
	 * Copies stored settings into static AppConstants fields on each launch; isPaused is always
	 * reset to false.
	 */
	private void initSettings() {
		AppSettings settings = AppSettings.getInstance();
		AppConstants.setPendingTaskCount(settings.getShowMode());
		AppConstants.isPaused = false;
		AppConstants.isSyncEnabled = settings.isRightDirection();
		AppConstants.isCacheEnabled = settings.isLeftNail();
		AppConstants.pageMode = settings.getDivMode();
	}
	
	public Activity getCurrentActivity(){ 
	    return currentActivity;
	}
	
	public void setCurrentActivity(Activity currentActivity){ 
	    this.currentActivity = currentActivity;
	}
	
	/**
	 * Built on first use with a ResolvingHurlStack and reused afterwards.
	 */
	public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new ResolvingHurlStack());
        }

        return requestQueue;
    }
	
	public ImageCache getImageCache() {
		if (imageCache == null) {
			imageCache =  new ImageCache();
		}
		
		return imageCache;
	}

	/**
	 * Both getters return the same shared instance. Each call resets the batched response delay
	 * for every holder: 100 here, 0 in getImageLoaderImmediate.
	 */
	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(getRequestQueue(), getImageCache());
		}
		imageLoader.setBatchedResponseDelay(100);
		return imageLoader;
	}
	
	public ImageLoader getImageLoaderImmediate() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(getRequestQueue(), getImageCache());
		}
		imageLoader.setBatchedResponseDelay(0);
		return imageLoader;
	}

	public boolean isSdCardMounted() { 
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	
	/**
	 * Each put commits synchronously, so the value is on disk when the call returns.
	 */
	public void putString2(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public String getString2(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	public void putInt2(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}
	
	public int getInt2(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}
	
	public void putLong2(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}
	
	public long getLong2(String key, long defaultValue) {
		return getPreferences().getLong(key, defaultValue);
	}

	/**
	 * The Boolean is unboxed, so a null value or default throws NullPointerException.
	 */
	public void putBoolean2(String key, Boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public Boolean getBoolean2(String key, Boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	/**
	 * Opened once on first use and cached in prefs.
	 */
	private SharedPreferences getPreferences() {
		if (prefs == null)
			prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
		return prefs;
	}

	/*
	 * 关闭所有Activity
	 */
	public void finishAllActivities() {
		// Each tracked activity is finished, then the list is emptied so none is finished twice.
		synchronized (activityLock) {
			for (Activity a : activities) {
				a.finish();
			}

			activities.clear();
		}
		// The scheduled sync is cancelled after the lock is released.
		SyncScheduler.cancelScheduledSync();
	}

	public void addActivity(Activity activity) {
		synchronized (activityLock) {
			activities.add(activity); 
		}
	}
	
	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes and untracks the first tracked activity whose class name matches that of the given
	 * activity; at most one is removed.
	 */
	public void replaceActivity(Activity activity) {
		Class<?> toStart = activity.getClass();
		synchronized (activityLock) {
			for (Activity a : activities) {
				if (a.getClass().getName().equals(toStart.getName())) {
					// Breaking right after the removal stops the for-each loop before its iterator
					// advances over the changed list.
					activities.remove(a);
					a.finish();
					break;
				}
			}
		}
	}
	 
    public String getChannelId() {
		return channelId;
	}
}

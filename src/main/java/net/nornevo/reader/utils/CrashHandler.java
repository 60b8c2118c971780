package net.nornevo.reader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs an uncaught exception with a report of the app and device, then hands it on to the
 * system's handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StorageUtils.logError(buildCrashReport(ex), ex);
        } catch (Throwable t) {
            // the report must not hide the crash
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /** App version, device and system lines, then the stack trace of ex when there is one. */
    public String buildCrashReport(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        if (context != null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sb.append("versionName:").append(pi.versionName).append(";versionCode:").append(pi.versionCode).append(";\n");
            } catch (Exception e) {
                // no package info
            }
        }
        sb.append("brand:").append(Build.BRAND).append(";model:").append(Build.MODEL)
                .append(";device:").append(Build.DEVICE).append(";\n");
        sb.append("sdk:").append(Build.VERSION.SDK_INT).append(";release:").append(Build.VERSION.RELEASE).append(";\n");
        if (ex != null) {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            sb.append(writer.toString());
        }
        return sb.toString();
    }
}

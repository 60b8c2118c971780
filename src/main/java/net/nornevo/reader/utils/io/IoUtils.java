package net.nornevo.reader.utils.io;

import android.os.Build;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stream and URL helpers.
 */
public class IoUtils {
    private IoUtils() {
    }

    /** Closes each non-null closeable, ignoring failures. */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Percent-encodes the characters of a URL that are not allowed in it (e.g. Chinese file
     * names, spaces), keeping its separators and any escapes already in it.
     */
    public static String encodeUrl(String url, String enc) throws UnsupportedEncodingException {
        return URLEncoder.encode(url, enc)
                .replace("%3A", ":").replace("%2F", "/").replace("%3F", "?")
                .replace("%3D", "=").replace("%26", "&").replace("%25", "%")
                .replace("+", "%20");
    }

    /** Before Froyo, HttpURLConnection's reused connections were broken: turn reuse off there. */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /** From Honeycomb on, bitmap memory is managed by the VM, so bitmaps are not recycled by hand. */
    public static boolean isRecyclingDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}

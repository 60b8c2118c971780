/*
 * Fetches one URL into a destination file: skips a non-empty existing file, gives up on any status
 * but 200, copies the body into the temporary sibling, then renames that over the destination. An
 * exception is logged, and the finally block closes the streams, deletes the temporary file and
 * disconnects.
 */
package net.nornevo.reader.utils;

import net.nornevo.reader.utils.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file (through a ".tmp" file beside it, so a broken download leaves no
 * partial file under the real name). A file that is already there is kept.
 */
public class DownloadRunnable implements Runnable {
    private final String url;
    private final File dest;

    public DownloadRunnable(String url, File dest) {
        this.url = url;
        this.dest = dest;
    }

    @Override
    public void run() {
        // A zero-length file counts as missing and is fetched again.
        if (dest.exists() && dest.length() > 0) {
            return;
        }
        File tmp = new File(dest.getPath() + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            // FileOutputStream creates no folders, so missing parent folders are made first.
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closing here lets a failing close reach the catch; setting out to null keeps the
            // finally from closing it a second time.
            out.close();
            out = null;
            // After a successful rename the temporary file no longer exists, so the delete in the
            // finally finds nothing to remove.
            tmp.renameTo(dest);
        } catch (Exception e) {
            StorageUtils.logError("download failed: " + url, e);
        } finally {
            IoUtils.closeQuietly(in, out);
            tmp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

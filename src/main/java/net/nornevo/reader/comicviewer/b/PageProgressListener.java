package net.nornevo.reader.comicviewer.b;

/**
 * Receives a page's loading progress in percent (0-100). It may be called off the UI thread.
 */
public interface PageProgressListener {
    void onProgress(int percent);
}

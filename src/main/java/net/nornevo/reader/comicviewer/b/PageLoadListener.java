/*
 * Callback through which a finished page's bitmaps are handed to a listener.
 */
package net.nornevo.reader.comicviewer.b;

import net.nornevo.reader.comicviewer.c.PageBitmaps;

public interface PageLoadListener {
    /**
     * 通知监听者该页已经加载完毕
     */
    void onPageLoaded(PageBitmaps bitmaps);
}

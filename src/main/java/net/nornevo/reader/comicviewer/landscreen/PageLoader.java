/*
 * Produces the bitmap for one reader page and hands it to a BitmapCallback, choosing the source by
 * page and episode type: an ad bitmap for the final page while a payload key is set, a network
 * image for online episodes, a zip entry or picture file for downloaded ones, and a zip, RAR or
 * loose file for uploaded ones. It works on state owned by the Reader it is given, above all
 * reader.pendingRequests, a list indexed by page that holds each page's in-flight image request or
 * null. resetPages cancels old requests and sizes that list to one slot per page before handing
 * this loader to the landscape view. loadPage records each online request in its page's slot and
 * cancels requests for pages far from the one it loads.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.b.PageProgressListener;
import net.nornevo.reader.comicviewer.loader.PageImageLoader;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.io.IoUtils;
import net.kervala.comicsreader.RarFile;

public class PageLoader {

    /**
     * Activity whose fields supply the episode, slide list, page names, payload and request list;
     * every load reads them at call time.
     */
    private Reader reader;

    public PageLoader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Cancels every tracked request, then refills the list with pageCount nulls so that slot i
     * belongs to page i and the position < size check in loadPage passes for every page. The
     * request list comes from the field reader, while the reader argument is only passed on to
     * initPages.
     */
    public void resetPages(final int pageCount, final int startPage, Reader reader) {
        // Stop all pending loading
        for (int index = 0; index < this.reader.pendingRequests.size(); index++) {
            ImageLoader.ImageContainer imageContainer = this.reader.pendingRequests.get(index);
            if (imageContainer != null) {
                imageContainer.cancelRequest();
            }
        }
        this.reader.pendingRequests.clear();

        for (int i = 0; i < pageCount; i++) {
            this.reader.pendingRequests.add(null);
        }

        this.reader.landScapeView.initPages(pageCount, startPage, this, reader);
    }

    /**
     * Nothing is delivered when the source type matches no branch, when an online page has no URL
     * or no headers, when an online response is dropped, or when a downloaded page's index is past
     * its name list. An online error or a recycled bitmap shows the connect-fail dialog instead of
     * calling back.
     */
    public void loadPage(final BitmapCallback callback, int pageToLoad, final PageProgressListener progressListener) {
        final int position = pageToLoad;
        // The last page counts as the ad page only while payloadKey is set; its bitmap is built
        // and delivered on the calling thread, with no progress reports and no posting.
        if (pageToLoad == reader.landScapeView.getPageCount() - 1
                && reader.payloadKey != null) {
            AdLayoutHelper adHelper = new AdLayoutHelper(reader.payloadBody, reader.payloadKey, reader.payloadUrl,
                    reader.getScreenWidth(), reader.getScreenHeight());
            Bitmap bitmap = adHelper.loadBitmap();
            Logger2.e("Controller", "bitmap:" + (bitmap == null));
            callback.onBitmapReady(position, bitmap);
        } else if (reader.episode.getSourceType() == SourceType.ONLINE) {
            // Stays empty when there are no slides or position is past them, which skips the
            // request below.
            String imgUrl = "";

            if (reader.slideInfo != null) {
                if (reader.slideInfo.getSlides() != null
                        && reader.slideInfo.getSlides().size() > 0
                        && position < reader.slideInfo.getSlides().size()) {
                    imgUrl = reader.slideInfo.getPrefix() + reader.slideInfo.getSlides().get(position).getSlide_url();

                    try {
                        // If encoding fails, the unencoded URL is kept and still requested.
                        imgUrl = IoUtils.encodeUrl(imgUrl, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(imgUrl) && reader.slideInfo.getHeaders() != null) {
                    // With the listener built in ComicViewerViewPager, even progress 0 replaces
                    // the spinner with the circular bar before the request starts.
                    progressListener.onProgress(0);
                    ImageLoader.ImageContainer imageContainer = PageImageLoader.getInstance().get(imgUrl, new ImageLoader.ImageListener() {

                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            reader.showConnectFailDialog();
                        }

                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response, boolean arg1) {
                            // Responses arriving once the activity is finishing are dropped, and a
                            // null bitmap is ignored, so neither progress 100 nor the callback
                            // follows for it.
                            if (!reader.isFinishing()) {
                                Logger2.e("mBackHandler", "11++++++++++++++++++++++++++++++++++++++++");
                                if (response.getBitmap() != null) {
                                    if (response.getBitmap().isRecycled()) {
                                        reader.showConnectFailDialog();
                                    } else {
                                        progressListener.onProgress(100);
                                        // A Handler created here is bound to the current thread's
                                        // looper, so the callback runs after this response handler
                                        // returns rather than inside it.
                                        new Handler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                callback.onBitmapReady(position, response.getBitmap());
                                            }
                                        });
                                    }
                                }
                            }
                        }}, progressListener, reader.slideInfo.getHeaders());

                    // Cancel requests for pages far from the one being loaded
                    for (int i = 0; i < reader.pendingRequests.size(); i++) {
                        // Keeps requests for the nine pages from position-4 to position+4; for
                        // position 10, slots 6 to 14 survive and every other slot is cancelled and
                        // cleared to null.
                        if (i > position + 4 || i < position - 4) {
                            ImageLoader.ImageContainer container = reader.pendingRequests.get(i);
                            if (container != null) {
                                container.cancelRequest();
                                reader.pendingRequests.set(i, null);
                            }
                        }
                    }

                    // A position past the list leaves the request untracked, so it is never
                    // cancelled by the loop above.
                    if (position < reader.pendingRequests.size()) {
                        reader.pendingRequests.set(position, imageContainer);
                    }
                }
            }
        } else if (reader.episode.getSourceType() == SourceType.DOWN) {
            // Local pages report complete at once because nothing is downloaded.
            progressListener.onProgress(100);
            // A local path containing .zip anywhere is read as a zip archive by entry name from
            // pageNames; any other path uses the entries of pictureNames.
            if (reader.episode.localPath.contains(".zip")) {
                if (reader.pageNames != null && position < reader.pageNames.size()) {
                    final String pageName = reader.pageNames.get(pageToLoad);

                    // Decoding happens inside the posted runnable, not in loadPage itself.
                    ComicKongApp.getInstance().postToMainThread(new Runnable() {
                        public void run() {
                            callback.onBitmapReady(position,
                                    FileUtil.loadBitmapFromZip(new File(reader.episode.localPath), pageName));
                        }
                    });
                }
            } else {
                if (reader.pictureNames != null && reader.pictureNames.length > 0
                        && reader.pictureNames.length > pageToLoad) {
                        final String pictureName = reader.pictureNames[pageToLoad];
                    ComicKongApp.getInstance().postToMainThread(new Runnable() {
                        public void run() {
                            callback.onBitmapReady(position, FileUtil.loadBitmap(pictureName));
                        }
                    });
                }
            }
        } else if (reader.episode.getSourceType() == SourceType.UPLOAD) {
            progressListener.onProgress(100);
            // Decode bound of three times the screen on each axis, so a 1080 by 1920 screen gives
            // 3240 by 5760; the sampled and RAR paths use it, the zip path does not.
            int w = reader.getScreenWidth() * 3;
            int h = reader.getScreenHeight() * 3;
            Bitmap bitmap = null;
            // archiveType 2 reads loose files by path. archiveType 1 reads from the archive, as zip
            // for loadMode 1 and RAR for 2. Any other value, or a failed RAR open, leaves bitmap
            // null.
            if (reader.archiveType == 2) {
                // pageToLoad must index pageNames here and in both archive branches below.
                bitmap = FileUtil.loadSampledBitmap(reader.pageNames.get(pageToLoad), w, h);
            } else if (reader.archiveType == 1) {
                if (reader.loadMode == 1) {
                    bitmap =  FileUtil
                            .loadBitmapFromZip(new File(reader.episode.localPath), reader.pageNames.get(pageToLoad));
                } else if (reader.loadMode == 2) {
                    try {
                        // The RAR archive is opened again for every page loaded.
                        RarFile rarFile = new RarFile(reader.episode.localPath);
                        bitmap = rarFile.getBitmap(reader.pageNames.get(pageToLoad), w, h);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            final Bitmap finalBitmap = bitmap;
            // Unlike the downloaded branch, the callback is posted even when bitmap is null, so
            // the view is told that the load failed.
            ComicKongApp.getInstance().postToMainThread(new Runnable() {
                public void run() {
                    callback.onBitmapReady(position, finalBitmap);
                }
            });
        }
    }

}

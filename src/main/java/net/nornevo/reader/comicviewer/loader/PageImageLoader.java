/*
 * Loads reader pages through Volley's ImageLoader and lets each call attach its own request
 * headers and progress listener. The extra get stores both in fields, calls the plain get, then
 * clears them. During that get, ImageLoader calls makeImageRequest, which copies the fields into
 * the new request. If the image is cached or a request for the same key is already in flight, no
 * request is made and the headers and listener go unused. The pairing holds only for calls made
 * one at a time on a single thread.
 */
package net.nornevo.reader.comicviewer.loader;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.comicviewer.b.PageProgressListener;

/**
 * The reader's page image loader: Volley's ImageLoader on the app's request queue and image cache,
 * whose page requests carry the slides' request headers (Referer) and report their progress.
 * Like ImageLoader, it must be called on the main thread.
 */
public class PageImageLoader extends ImageLoader {

    /**
     * Created lazily on the first getInstance call without locking, which relies on the
     * main-thread rule.
     */
    private static PageImageLoader instance;

    private Map<String, String> nextHeaders;
    private PageProgressListener nextProgress;

    public PageImageLoader() {
        super(ComicKongApp.getInstance().getRequestQueue(), ComicKongApp.getInstance().getImageCache());
    }

    public static PageImageLoader getInstance() {
        if (instance == null) {
            instance = new PageImageLoader();
        }
        return instance;
    }

    /**
     * ImageLoader.get for one page, sent with the given headers; progress hears 100 once the
     * image data has arrived.
     */
    public ImageContainer get(String url, ImageListener listener, PageProgressListener progress,
                              Map<String, String> headers) {
        nextHeaders = headers;
        nextProgress = progress;
        try {
            return get(url, listener);
        } finally {
            nextHeaders = null;
            nextProgress = null;
        }
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ScaleType scaleType, final String cacheKey) {
        // These are copied into finals now because the fields are cleared as soon as get returns,
        // before the request runs.
        final Map<String, String> headers = nextHeaders;
        final PageProgressListener progress = nextProgress;
        return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A page with no headers keeps Volley's default request headers.
                return headers != null ? headers : super.getHeaders();
            }

            @Override
            protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                // Called once, after the whole response has arrived and before decoding, so the
                // listener sees 100 but never a partial value; it runs on Volley's network thread,
                // not the main thread.
                if (progress != null) {
                    progress.onProgress(100);
                }
                return super.parseNetworkResponse(response);
            }
        };
    }
}

package net.nornevo.reader.ui.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * A Fresco view for comic covers and avatars. loadImage also lays a blurred copy of the image
 * under a header view.
 */
public class ComicSimpleDraweeView extends SimpleDraweeView {
    /** The blurred copy is this many times smaller than the image, then stretched back. */
    private static final int BLUR_SCALE = 16;

    public ComicSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public ComicSimpleDraweeView(Context context) {
        super(context);
    }

    public ComicSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComicSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows uri here and, once it is decoded, a blurred copy of it as bgView's background, as
     * long as host is still added.
     */
    public void loadImage(Uri uri, final View bgView, final Fragment host) {
        setImageURI(uri);
        if (uri == null || bgView == null) {
            return;
        }
        DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(uri), this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap == null || (host != null && !host.isAdded())) {
                    return;
                }
                int w = Math.max(1, bitmap.getWidth() / BLUR_SCALE);
                int h = Math.max(1, bitmap.getHeight() / BLUR_SCALE);
                Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
                BitmapDrawable drawable = new BitmapDrawable(bgView.getResources(), small);
                drawable.setFilterBitmap(true);
                bgView.setBackgroundDrawable(drawable);
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                // the header keeps its own background
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}

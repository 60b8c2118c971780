package net.nornevo.reader.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;

import java.io.File;

/**
 * Screen metrics kept from the first activity (init), the screen's aspect level that picks the
 * guide art, and the splash ad image.
 */
public class DisplayUtils {
    /** Aspect levels: 9:16 and longer, about 10:16, about 3:4 and wider. */
    public static final int LEVEL_DEFAULT = 0;
    public static final int LEVEL_625 = 1;
    public static final int LEVEL_75 = 2;

    /** Where the guide's dots sit, as a share of the screen height, for each level's art. */
    private static final float[] DOTS_HEIGHT_SCALE = {0.9f, 0.88f, 0.86f};

    private static final String KEY_AD_IMAGE_URL = "ad_image_url";

    private static float density = 1f;
    private static int screenWidth;
    private static int screenHeight;

    private DisplayUtils() {
    }

    public static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static float getDensity() {
        return density;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /** The level whose aspect ratio (short side / long side) is nearest the screen's. */
    public static int getDensityLevel() {
        if (screenWidth == 0 || screenHeight == 0) {
            return LEVEL_DEFAULT;
        }
        float ratio = (float) Math.min(screenWidth, screenHeight) / Math.max(screenWidth, screenHeight);
        if (ratio >= (0.625f + 0.75f) / 2) {
            return LEVEL_75;
        }
        if (ratio >= (0.5625f + 0.625f) / 2) {
            return LEVEL_625;
        }
        return LEVEL_DEFAULT;
    }

    public static int selectDrawableByDensity(int level, int resDefault, int res625, int res75) {
        switch (level) {
            case LEVEL_625:
                return res625;
            case LEVEL_75:
                return res75;
            default:
                return resDefault;
        }
    }

    public static float densityScale(int level) {
        return DOTS_HEIGHT_SCALE[level];
    }

    /** The app's memory class in MB. */
    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /** Space between the items of a comic grid, in pixels. */
    public static float getItemSpacing(Resources res) {
        return res.getDimension(R.dimen.comic_item_spacing);
    }

    /** Local path of the splash ad image, or null when there is none. */
    public static String getAdImageUrl() {
        return ComicKongApp.getInstance().getString2(KEY_AD_IMAGE_URL, (String) null);
    }

    /** Shows the image file at path in view; the view keeps its own image when there is none. */
    public static void showAdImage(String path, ImageView view) {
        if (AppUtils.isNullOrNotAvailable(path) || !new File(path).exists()) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}

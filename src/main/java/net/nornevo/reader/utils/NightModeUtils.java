/*
 * Draws translucent dark overlays on views and picks the theme mode from a scheduled hour range. A
 * static nightMode flag, set only by setNightMode, decides whether drawOverlay paints at all and
 * which shade drawBackgroundOverlay uses. updateNightModeBySchedule writes theme mode 1 or 0 to
 * AppSettings and does not change the flag used for drawing.
 */
package net.nornevo.reader.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.joda.time.DateTime;

public class NightModeUtils {

    /**
     * Shared by all views and false until setNightMode is called.
     */
    private static boolean nightMode;

    private static final Paint dimPaint = new Paint();
    private static final Paint nightPaint = new Paint();
    private static final Paint dayPaint = new Paint();

    static {
        // All three paints are black with different alpha: the night paint is the most opaque and
        // the day paint the least.
        dimPaint.setColor(0x68000000);

        nightPaint.setColor(0xa3000000);

        dayPaint.setColor(0x52000000);
    }

    private NightModeUtils() {

    }

    /**
     * Draws nothing in day mode. With isOval, a full 360-degree arc in the default fill style
     * fills the oval inscribed in the view's bounds.
     */
    public static void drawOverlay(Canvas canvas, View view, boolean isOval) {
        if (nightMode && canvas != null && view != null) {
            if (isOval) {
                canvas.drawArc(new RectF(0, 0, view.getWidth(), view.getHeight()), 0, 360, false, dimPaint);
            } else {
                canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), dimPaint);
            }
        }
    }


    /**
     * Unlike drawOverlay, this always draws, using the darker paint at night.
     */
    public static void drawBackgroundOverlay(Canvas canvas, View view) {
        if (null != canvas && null != view) {
            if (nightMode) {
                canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), nightPaint);
            } else {
                canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), dayPaint);
            }
        }
    }

    public static void drawRectOverlay(Canvas canvas, View view) {
        NightModeUtils.drawOverlay(canvas, view, false);
    }

    public static void setNightMode(boolean nightMode) {
        NightModeUtils.nightMode = nightMode;
    }

    /**
     * Resolves a theme attribute to the resource it points to, or 0 if it is unset; the TypedArray
     * is recycled because it comes from a shared pool.
     */
    public static int getThemeResourceId(Resources.Theme theme, int resId) {
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{resId});
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return backgroundResource;
    }

    public static int getThemeColor(Resources.Theme theme, int resId) {
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{resId});
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }


    /**
     * Runs only when the night setting is on, and compares whole hours with both ends inclusive.
     * Start 22 and end 8 take the wrap branch, so 23 and 8 count as night and 9 does not. Start 20
     * and end 23 make 20 through 23 night. Equal start and end also take the wrap branch, where
     * every hour matches.
     */
    public static void updateNightModeBySchedule() {
        if (AppSettings.getInstance().isNightMode()) {
            DateTime now = new DateTime();

            DateTime dateTimeStart = new DateTime(AppSettings.getInstance().getThemeTimeStart());
            DateTime dateTimeEnd = new DateTime(AppSettings.getInstance().getThemeTimeEnd());

            // 时间只收小时做比较。 取24小时为1个循环。
            boolean isNightTime = false;

            int hourStart = dateTimeStart.getHourOfDay();
            int hourEnd = dateTimeEnd.getHourOfDay();

            int hourNow = now.getHourOfDay();

            if (hourStart < hourEnd) {
                // 正常情况
                if (hourNow >= hourStart && hourNow <= hourEnd) {
                    isNightTime = true;
                }
            } else {
                // 跨越0点情形
                if (hourNow >= hourStart
                        || hourNow <= hourEnd) {
                    isNightTime = true;
                }
            }

            if (isNightTime) {
                AppSettings.getInstance().setThemeMode(1);
            } else {
                AppSettings.getInstance().setThemeMode(0);
            }
        }
    }

}

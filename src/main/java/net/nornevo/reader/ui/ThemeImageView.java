/*
 * An ImageView that paints the NightModeUtils rect overlay over itself each time it draws.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.nornevo.reader.utils.NightModeUtils;

/**
 * Custom ImageView class that handles theme change
 */
public class ThemeImageView extends ImageView {
    public ThemeImageView(Context context) {
        super(context);
    }

    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the overlay covers it rather than sitting beneath it.
        super.onDraw(canvas);
        NightModeUtils.drawRectOverlay(canvas, this);
    }
}

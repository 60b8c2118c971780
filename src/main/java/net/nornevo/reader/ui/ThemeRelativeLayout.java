/*
 * A RelativeLayout that adds the NightModeUtils background overlay in its own draw pass.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.nornevo.reader.utils.NightModeUtils;

public class ThemeRelativeLayout extends RelativeLayout {
    public ThemeRelativeLayout(Context context) {
        super(context);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Children are drawn after onDraw, so they cover the overlay; the pass is skipped unless
        // the layout has a background or drawing enabled.
        NightModeUtils.drawBackgroundOverlay(canvas, this);
    }
}

/*
 * A LinearLayout that adds the NightModeUtils background overlay in its own draw pass.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.nornevo.reader.utils.NightModeUtils;

public class ThemeLinearLayout extends LinearLayout {
    public ThemeLinearLayout(Context context) {
        super(context);
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw runs before the children are drawn, so the overlay sits under them; a ViewGroup
        // skips onDraw unless it has a background or drawing enabled.
        NightModeUtils.drawBackgroundOverlay(canvas, this);
    }
}

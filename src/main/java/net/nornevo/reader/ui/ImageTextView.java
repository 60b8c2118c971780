/*
 * A centered, clickable TextView that draws its icon above its text as the top compound drawable.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A button of an icon above a short label (favourite, select all, delete ...).
 */
public class ImageTextView extends TextView {

    public ImageTextView(Context context) {
        // Both shorter constructors chain to the three-argument one, so gravity and clickability
        // are set however the view is made.
        this(context, null);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setTextResource(int resId) {
        setText(resId);
    }

    public void setIconResource(int resId) {
        // Only the top slot is set and the other three are cleared; a resId of 0 removes the icon.
        setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
}

/*
 * Builds in code a centered horizontal row with a small platform spinner followed by the loading
 * string. The row has 8dp padding on all sides, and the same 8dp separates the spinner from the
 * text.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.nornevo.reader.R;

/**
 * A loading row: a small spinner beside "加载中…".
 */
public class ProgressBarItem extends LinearLayout {

    public ProgressBarItem(Context context) {
        this(context, null);
    }

    public ProgressBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // The third argument selects the platform's small spinner style as the default style
        // attribute.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        text.setText(R.string.progress_loading);
        // Left padding alone makes the gap between the spinner and the text.
        text.setPadding(padding, 0, 0, 0);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}

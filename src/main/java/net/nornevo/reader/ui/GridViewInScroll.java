/*
 * Measures the grid with a huge AT_MOST height so that every row is laid out and the grid's height
 * matches its content instead of scrolling internally.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewInScroll extends GridView {
    public GridViewInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewInScroll(Context context) {
        super(context);
    }

    public GridViewInScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take the full height of its content inside a scrolling parent
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The shift keeps the size inside the bits that MeasureSpec leaves for the size, because
        // the top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}

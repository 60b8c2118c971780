package net.nornevo.reader.main.navigations;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out one cell of a horizontal card row. Every cell carries its gap as right padding, so the
 * cells of the first column also get the gap as left margin and the row has the same space at
 * both edges.
 */
public class GridItemLayout {

    public static void applyItemLayout(View item, int position, int count, int rows, int columns,
                                       ViewGroup.LayoutParams lp, int itemWidth, int spacing) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
            int column = position / Math.max(rows, 1);
            params.leftMargin = column == 0 ? spacing : 0;
            params.rightMargin = 0;
        }
        item.setLayoutParams(lp);
    }
}

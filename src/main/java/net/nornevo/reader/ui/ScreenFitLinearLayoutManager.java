package net.nornevo.reader.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.DisplayUtils;

/**
 * Do not allow recycler view to grow beyond the height of the screen.
 */
public class ScreenFitLinearLayoutManager extends LinearLayoutManager {
    private int availableHeight;

    public ScreenFitLinearLayoutManager(Context context) {
        super(context);
        // Calculate the actual height of the available screen.
        float titleBarHeight = context.getResources().getDimension(R.dimen.common_title_bar_height);
        // 60 dp converted to pixels.
        float statusBarHeight = 60 * DisplayUtils.getDensity();
        int usedHeight = (int) (titleBarHeight + statusBarHeight);
        int deviceHeight = DisplayUtils.getScreenHeight();
        // Computed once at construction. Example: screen 1920, density 3 and a 144 px title bar
        // give 1920 - (144 + 180) = 1596.
        availableHeight = deviceHeight - usedHeight;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                                int widthSpec, int heightSpec) {
        int mode = View.MeasureSpec.getMode(heightSpec);
        if (mode == View.MeasureSpec.UNSPECIFIED) mode = View.MeasureSpec.AT_MOST;
        // The parent's mode is kept (UNSPECIFIED becomes AT_MOST) but its size is replaced, so
        // EXACTLY forces the height to availableHeight and AT_MOST caps it there.
        super.onMeasure(recycler, state, widthSpec,
                View.MeasureSpec.makeMeasureSpec(availableHeight, mode));
    }
}

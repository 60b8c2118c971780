/*
 * Creates five star TextViews whose tags hold their 1-based position. A tap sets the rating to
 * that position, recolours the stars and notifies the listener. updateTicks shows the rating as a
 * run of selected stars from the left, with the rest in the normal colour.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.nornevo.reader.R;

/**
 * A row of five stars; a tap on the n-th star sets the rating to n (1..5). Starts at 3.
 */
public class ProperRatingBar extends LinearLayout {
    private static final int TOTAL_TICKS = 5;
    private static final int DEFAULT_RATING = 3;

    private int rating = DEFAULT_RATING;
    private OnRatingChangeListener listener;

    public ProperRatingBar(Context context) {
        this(context, null);
    }

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < TOTAL_TICKS; i++) {
            TextView tick = new TextView(context);
            tick.setText("★");
            tick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            // The tag i + 1 makes the first star rate 1 and the fifth rate 5, which is the range a
            // tap can give.
            tick.setTag(i + 1);
            tick.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs after setRating, so getRating on the bar passed to it
                    // already returns the new value. Calling setRating directly does not notify
                    // the listener.
                    setRating((Integer) v.getTag());
                    if (listener != null) {
                        listener.onRatingChanged(ProperRatingBar.this);
                    }
                }
            });
            addView(tick, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Colours the stars for the default rating of 3 before any tap.
        updateTicks();
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        // There is no range check: 0 or less shows no star selected, and 5 or more shows all five.
        this.rating = rating;
        updateTicks();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    private void updateTicks() {
        // Example: rating 3 gives indices 0 to 2 the selected colour and indices 3 and 4 the
        // normal one.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    i < rating ? R.color.rating_tick_selected : R.color.rating_tick_normal));
        }
    }

    public interface OnRatingChangeListener {
        void onRatingChanged(ProperRatingBar ratingBar);
    }
}

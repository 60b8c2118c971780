/*
 * Builds in code a centered vertical column holding an image, a text and a button. The image and
 * the button start hidden and appear only after setTipImage or setButton, while the text is always
 * shown. The text and the button each sit 12dp below the view above them.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The page shown instead of content that is empty or failed to load: a picture, a message and an
 * optional action button (e.g. "点击刷新").
 */
public class PageTipView extends LinearLayout {
    private final ImageView tipImage;
    private final TextView tipText;
    private final Button actionButton;

    public PageTipView(Context context) {
        this(context, null);
    }

    public PageTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12dp converted to pixels by display density; for example, at density 2 the margin is 24
        // px.
        int margin = (int) (12 * getResources().getDisplayMetrics().density);

        tipImage = new ImageView(context);
        // GONE rather than INVISIBLE, so an unused image takes no space and the text moves to the
        // top of the column.
        tipImage.setVisibility(GONE);
        addView(tipImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tipText = new TextView(context);
        tipText.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = margin;
        addView(tipText, textParams);

        actionButton = new Button(context);
        actionButton.setVisibility(GONE);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = margin;
        addView(actionButton, buttonParams);
    }

    public void setTipText(int resId) {
        tipText.setText(resId);
    }

    public void setTipText(CharSequence text) {
        tipText.setText(text);
    }

    public void setTipImage(int resId) {
        // This is the only call that shows the image; nothing in this class hides it again.
        tipImage.setImageResource(resId);
        tipImage.setVisibility(VISIBLE);
    }

    /** Shows the action button with the label textRes; a click calls listener. */
    public void setButton(int textRes, OnClickListener listener) {
        actionButton.setText(textRes);
        // A later call replaces the previous listener, because a view holds one click listener.
        actionButton.setOnClickListener(listener);
        actionButton.setVisibility(VISIBLE);
    }

    public void hideButton() {
        // The listener is cleared as well, so the hidden button no longer holds the old handler.
        actionButton.setOnClickListener(null);
        actionButton.setVisibility(GONE);
    }
}

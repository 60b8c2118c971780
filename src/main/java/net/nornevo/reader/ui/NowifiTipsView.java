package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The reader's banner that tells the user he reads without Wi-Fi (or without any network).
 */
public class NowifiTipsView extends TextView {

    public NowifiTipsView(Context context) {
        super(context);
    }

    public NowifiTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String message) {
        setText(message);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}

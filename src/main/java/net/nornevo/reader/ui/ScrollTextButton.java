/*
 * A Button that always reports itself as focused.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ScrollTextButton extends Button {
    public ScrollTextButton(Context context) {
        super(context);
    }

    public ScrollTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}

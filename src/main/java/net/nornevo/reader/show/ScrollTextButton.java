/*
 * A Button that always reports itself focused, so TextView behaviour that depends on focus, such
 * as a marquee on single-line text, runs without the button holding real focus.
 */
package net.nornevo.reader.show;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ScrollTextButton extends Button {

    public ScrollTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextButton(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}

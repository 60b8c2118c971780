/*
 * DialogFragment that, on creation, sets a no-title style with the my_dialog_fragment_style theme,
 * before its dialog is built.
 */
package net.nornevo.reader.utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.nornevo.reader.R;

public class MyDialogFragment extends DialogFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE, theme = R.style.my_dialog_fragment_style;
        /* 设置样式 */
        setStyle(style, theme);
    }
}

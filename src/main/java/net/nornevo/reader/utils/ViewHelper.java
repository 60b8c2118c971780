package net.nornevo.reader.utils;

import android.view.View;

/**
 * Holds the root view of a fragment so its children can be looked up.
 */
public class ViewHelper {
    private final View rootView;

    public ViewHelper(View rootView) {
        this.rootView = rootView;
    }
}

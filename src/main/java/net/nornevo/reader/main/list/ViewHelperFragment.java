/*
 * A base fragment that wraps its root view in a ViewHelper once onViewCreated runs. It reports
 * hasActivity from whether the fragment is attached, and gives ListCallback.onResult an empty
 * default.
 */
package net.nornevo.reader.main.list;

import android.os.Bundle;
import android.view.View;

import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.list.callback.ListCallback;
import net.nornevo.reader.utils.ViewHelper;

public abstract class ViewHelperFragment extends SavedFragment implements ListCallback {
    protected ViewHelper viewHelper;

    @Override
    protected boolean hasActivity() {
        return getActivity() != null;
    }

    /**
     * 由子类实现,进行回调,并做后续事情
     */
    @Override
    public void onResult(int arg1, int arg2, Bundle resultData) {
        
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // viewHelper stays null until this runs, so subclasses cannot use it before the view
        // exists.
        viewHelper = new ViewHelper(view);
    }
}

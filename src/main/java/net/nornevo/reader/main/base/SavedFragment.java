/*
 * Base for the pages listed in PageType: it rebuilds a page from saved state, shows an error toast
 * when a page's arguments can't be used, and closes the main activity's drawer each time a page
 * starts.
 */
package net.nornevo.reader.main.base;

import android.os.Handler;
import android.widget.Toast;

import net.nornevo.reader.R;

import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.TitleBarFragment;

public abstract class SavedFragment extends TitleBarFragment {

    
    /**
     * Builds the page via PageType.createFragment, then applies saved state and arguments while
     * the fragment is new and not yet added, which setInitialSavedState and setArguments require.
     */
    public static SavedFragment restoreFragment(MainActivity.ComicSavedState state) {
        SavedFragment fragment = PageType.createFragment(state.pageId);
        fragment.setPageIndex(state.pageId);
        if (state != null) {
            if (state.fragmentState != null)
                fragment.setInitialSavedState(state.fragmentState);
            if (state.args != null)
                fragment.setArguments(state.args);
        }
        return fragment;
    }

    public boolean isBackEnabled() {
        return true;
    }

    /**
     * Called when a page's arguments can't be read (e.g. an unknown rank name).
     */
    public void handleError() {
        Toast.makeText(mainActivity, R.string.page_args_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // the home page waits a little before the drawer is closed
        long delay = 0;
        if (this instanceof MainPageFragment) {
            delay = 200;
        }
        // Even with delay 0, the runnable runs after onStart returns; the isAdded check keeps it
        // from touching mainActivity once the page is detached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SavedFragment.this.isAdded()) {
                    mainActivity.closeDrawer();
                }
            }
        }, delay);
    }


}

/*
 * Base for the main screen's fragments. It keeps the hosting MainActivity from onAttach and an
 * integer that serves as both page index and fragment type. That integer is saved under the
 * "fragmentType" key and restored in onCreate, so it survives recreation. Subclasses supply
 * buildArguments and can measure the action bar and the content area in pixels.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;

import net.nornevo.reader.R;
import net.nornevo.reader.main.paging.PageIndexer;

public abstract class BaseFragment extends Fragment implements PageIndexer {

    protected MainActivity mainActivity;

    /**
     * Set through setPageIndex or restored in onCreate; it is 0 until either of those runs.
     */
    protected int fragmentType;

    /**
     * Built once per instance from the subclass's simple name and identity hash, so two instances
     * of the same subclass usually get different tags.
     */
    protected final String fragmentTag = getClass().getSimpleName() + hashCode();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragmentType = savedInstanceState.getInt("fragmentType");
        }
    }

    protected boolean hasActivity() {
        return getActivity() != null;
    }

    @Override
    public int getPageIndex() {
        return fragmentType;
    }

    @Override
    public void setPageIndex(int pageIndex) {
        this.fragmentType = pageIndex;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("fragmentType", fragmentType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public abstract Bundle buildArguments();

    /**
     * Get the action bar's height.
     *
     * @return The Action Bar's height.
     */
    protected int getActionBarHeight() {
        int actionBarHeight = 0;
        Activity activity = getActivity();
        if (activity != null) {
            TypedValue tv = new TypedValue();
            int[] abSzAttr = new int[]{R.attr.actionBarSize};
            TypedArray typedArray = activity.obtainStyledAttributes(tv.data, abSzAttr);
            // The -1 default is returned when the theme does not resolve actionBarSize. The method
            // gives 0 only when there is no activity.
            actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
            // A TypedArray must be recycled once its values are read.
            typedArray.recycle();
        }
        return actionBarHeight;
    }

    protected int getContentHeight() {
        Activity activity = getActivity();
        // Returns the height of the root content view, which is also 0 before its first layout
        // pass.
        return activity == null ? 0 : activity.findViewById(android.R.id.content).getHeight();
    }
}

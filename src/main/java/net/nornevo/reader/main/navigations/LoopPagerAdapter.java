package net.nornevo.reader.main.navigations;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps the adapter of a LoopViewPager. With the loop on, one extra page stands before the first
 * page (a copy of the last) and one after the last (a copy of the first): virtual position = real
 * position + 1. The wrapped adapter is handed the virtual positions; it maps them to its items
 * itself (see LoopViewPager.previousPosition).
 */
public class LoopPagerAdapter extends PagerAdapter {

    private final PagerAdapter realAdapter;
    private boolean infiniteLoop;

    public LoopPagerAdapter(PagerAdapter adapter) {
        this.realAdapter = adapter;
    }

    public PagerAdapter getRealAdapter() {
        return realAdapter;
    }

    public void setInfiniteLoop(boolean infiniteLoop) {
        this.infiniteLoop = infiniteLoop;
        notifyDataSetChanged();
    }

    private boolean looping() {
        return infiniteLoop && getRealCount() > 0;
    }

    public int getRealCount() {
        return realAdapter.getCount();
    }

    @Override
    public int getCount() {
        return looping() ? getRealCount() + 2 : getRealCount();
    }

    public int toRealPosition(int position) {
        if (!looping()) {
            return position;
        }
        int realCount = getRealCount();
        int realPosition = (position - 1) % realCount;
        return realPosition < 0 ? realPosition + realCount : realPosition;
    }

    public int toVirtualPosition(int realPosition) {
        return looping() ? realPosition + 1 : realPosition;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return realAdapter.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        realAdapter.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        realAdapter.setPrimaryItem(container, position, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        realAdapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        realAdapter.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return realAdapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return realAdapter.getItemPosition(object);
    }

    @Override
    public Parcelable saveState() {
        return realAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        realAdapter.restoreState(state, loader);
    }
}

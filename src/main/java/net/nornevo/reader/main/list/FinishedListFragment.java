/*
 * A list fragment that never fetches anything. It starts in the Finished load state, leaves
 * loadData empty and returns null from loadItems. Subclasses only read their arguments and build
 * the adapter, and the list always shows a footer.
 */
package net.nornevo.reader.main.list;

import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

import net.nornevo.reader.main.more.LoadState;

public abstract class FinishedListFragment<E extends Serializable, VH extends ComicListFragment.ComicViewHolder>
        extends ComicListFragment<E, VH> {

    public FinishedListFragment() {
        super();
        // Replaces the load state set by the base constructor, so the list begins as finished
        // instead of loading.
        listState = LoadState.Finished;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected List<E> loadItems() {
        return null;
    }

    @Override
    protected abstract void readArguments(Bundle args);

    @Override
    protected abstract ComicListFragment<E, VH>.BaseComicAdapter createAdapter();

    @Override
    protected boolean hasFooter() {
        return true;
    }

    @Override
    protected void finishRefresh() {
        // Sets loading and then redraws the existing items; when there are no items it clears the
        // loading flag through setLoading(false) instead.
        loading = true;
        if (items != null) {
            notifyAdapterChanged();
        } else {
            setLoading(false);
        }
    }
}

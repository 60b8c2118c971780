package net.nornevo.reader.main.list.editable;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.List;

import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.refresh.BaseSelectableList;

/**
 * Local list whose items come only from fetchItems. Each load replaces the whole list.
 */
public abstract class DataEditableList<E extends Serializable, VH extends ComicListFragment.ComicViewHolder> extends BaseSelectableList<E, VH> {

	public DataEditableList() {
		super();
	}

	/**
	 * Runs off the main thread. The new list is handed to the main thread, where it replaces the
	 * shown one ahead of the reload's notify, so the list is never swapped under a scroll or a
	 * select-all.
	 */
	@Override
	protected void requestItems() {
		final List<E> fetched = fetchItems();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				items = fetched;
			}
		});
	}

	protected abstract List<E> fetchItems();
}

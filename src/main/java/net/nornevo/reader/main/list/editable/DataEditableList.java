package net.nornevo.reader.main.list.editable;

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

	@Override
	protected void requestItems() {
		items = fetchItems();
	}

	protected abstract List<E> fetchItems();
}

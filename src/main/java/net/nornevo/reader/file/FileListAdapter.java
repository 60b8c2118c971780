/*
 * Backs a list view of FileItem rows. allItems holds the full list and items holds the rows shown,
 * which ItemFilter narrows to names containing a text, ignoring case. getView fills a reused or
 * new FileItemView and shows the checkbox ticker only in MODE_SELECT. The selection helpers act on
 * the shown items and call notifyDataSetChanged so the list redraws. filterText is static, so the
 * last filter text is shared by every adapter and is reapplied by setItems when isFiltered is
 * true.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;

/**
 * Adapter class to handle file list items.
 * 
 */
public class FileListAdapter extends BaseAdapter implements Filterable {

	/** Normal file listing mode */
	public static final int MODE_NORMAL = 250;

	/** File selection mode */
	public static final int MODE_SELECT = 251;

	/**
	 * Written by each performFiltering run and read by setItems. Null or empty means no narrowing.
	 */
	private static String filterText = null;

	private Context context;

	private ItemFilter filter = new ItemFilter();

	/** File list item list */
	private List<FileItem> items = new ArrayList<FileItem>();

	/** File list items, all when setting items as filtered **/
	private List<FileItem> allItems = new ArrayList<FileItem>();

	/** Current file listing mode */
	private int mode;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public FileListAdapter(final Context context) {
		this.mode = MODE_NORMAL;
		this.context = context;
	}

	/**
	 * Adds a file item to the list
	 */
	public void addItem(FileItem item) {
		items.add(item);
	}

	/**
	 * Keeps the given list by reference and does not notify the view. For example, with filterText
	 * "ep" and names "Ep1" and "Vol2", items becomes just "Ep1". With no filter text, items is
	 * allItems itself.
	 */
	public void setItems(List<FileItem> files, boolean isFiltered) {
		allItems = files;
		if (isFiltered) {
			items = filter.filterSynchronously(filterText);
		} else {
			this.items = files;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the row position, so ids move whenever the shown list changes.
		return position;
	}

	/**
	 * Are we in selection mode
	 * 
	 * @return True == Selectable
	 */
	public boolean isSelectable() {
		return false;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		FileItemView view;
		if (convertView == null) {
			// Asked for a row past the end, it returns null for a fresh view and returns a
			// recycled view unchanged.
			if (position >= items.size()) {
				return null;
			}

			view = new FileItemView(context, items.get(position));
		} else {
			view = (FileItemView) convertView;
			if (position >= items.size()) {
				return view;
			}
		}
		view.setTitle(items.get(position).getName());
		view.setInfo(items.get(position).getInfo());
		view.setType(items.get(position).getMimeType());
		view.setIcon(items.get(position).getIcon());

		ImageView ticker = (ImageView) view.findViewById(R.id.item_ticker);
		if (mode == MODE_SELECT) {
			ticker.setVisibility(View.VISIBLE);
			// ImageView.setAlpha(int) uses 0–255. The checked drawable is mutated before its alpha
			// is set to 250, so the change does not affect other users of the same resource.
			ticker.setAlpha(100);
			if (items.get(position).isSelected()) {
				ticker.setImageResource(R.drawable.checkbox_true);
				ticker.getDrawable().mutate().setAlpha(250);
			} else {
				ticker.setImageResource(R.drawable.checkbox_false);
			}
		} else {
			ticker.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public Filter getFilter() {
		// Not used.
		return null;
	}

	public boolean isSelectMode() {
		return mode == MODE_SELECT;
	}

	/**
	 * Sets file listing mode
	 * 
	 * @param mode
	 *            File listing mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Selects all items from current list
	 */
	public void selectAll() {
		for (FileItem item : items) {
			item.setSelected(true);
		}
		notifyDataSetChanged();
	}

	public void deselectAll() {
		for (FileItem item : items) {
			item.setSelected(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * position indexes the shown, possibly filtered, items, not allItems.
	 */
	public void toggleItem(int position) {
		if (this.items.get(position).isSelected()) {
			this.items.get(position).setSelected(false);
		} else {
			this.items.get(position).setSelected(true);
		}
		notifyDataSetChanged();
	}

	public boolean hasSelection() {
		for (FileItem item : items) {
			if (item.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for an empty list.
	 */
	public boolean isAllSelected() {
		for (FileItem item : items) {
			if (!item.isSelected()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only shown items are read, so selected items hidden by the filter are left out.
	 */
	public ArrayList<String> getSelectedPaths() {
		final ArrayList<String> paths = new ArrayList<String>();
		for (final FileItem item : this.items) {
			if (item.isSelected()) {
				paths.add(item.getPath());
			}
		}
		return paths;
	}

	class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Filter runs this on a worker thread and publishResults on the UI thread.
			// filterSynchronously calls it on the caller's thread and publishes nothing.
			filterText = prefix != null ? prefix.toString() : null;
			FilterResults results = new FilterResults();

			if (allItems == null) {
				results.count = 0;
				results.values = null;
				return results;
			}

			int count = allItems.size();

			if (prefix == null || prefix.length() == 0) {
				results.count = count;
				// An empty prefix returns allItems itself, not a copy.
				results.values = allItems;
			} else {
				List<FileItem> filteredItems = new ArrayList<FileItem>(count);

				String prefixString = prefix.toString().toLowerCase();

				int matchings = 0;

				for (int i = 0; i < count; i++) {
					FileItem item = allItems.get(i);
					// Matches a substring, not a prefix, so "vol" matches "My Vol 2". Both sides
					// are lowercased with the default locale.
					if (item.getName().toLowerCase().contains(prefixString)) {
						filteredItems.add(item);
						matchings++;
					}
				}

				results.count = matchings;
				results.values = filteredItems;
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Replaces the shown list and redraws. allItems is left as it was.
			items = (List<FileItem>) results.values;
			notifyDataSetChanged();
		}

		List<FileItem> filterSynchronously(final CharSequence constraint) {
			return (List<FileItem>) performFiltering(constraint).values;
		}
	}

}

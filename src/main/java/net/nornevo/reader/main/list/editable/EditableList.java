/*
 * Adds an edit mode to a list. A title action toggles it, and while it is on, a footer bar with
 * select-all, reselect and delete buttons is shown and item taps flip selection instead of opening
 * the item. Selection lives in selectionMap, keyed by keyOf. It is filled with false for every
 * item on entry and read back by getSelectedKeys when delete is pressed. Subclasses supply keyOf,
 * deleteKeys and onNormalItemClick. createFooterView must run before enterEditMode or
 * exitEditMode, since both touch the bar it inflates.
 */
package net.nornevo.reader.main.list.editable;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.R;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.utils.NightModeUtils;

public abstract class EditableList<E extends Serializable, VH extends ComicListFragment.ComicViewHolder> extends DataEditableList<E, VH> implements View.OnClickListener {

	// resources of bottom menu
	private View bottomBar;
	private ImageTextView selectAllButton;
	private ImageTextView deleteButton;
	private ImageTextView reselectButton;

	/**
	 * Selection per item key, where true means checked. The map is cleared and rebuilt on each
	 * select-all, reselect and edit-mode entry, so keys from an earlier list do not linger.
	 */
	protected Map<String, Boolean> selectionMap;

	protected boolean editMode;

	public EditableList() {
		selectionMap = new HashMap<String, Boolean>();
		editMode = false;
	}

	protected void onViewHolderBound(VH holder) {
	}

	protected void fillItem(VH holder, E item) {
	}

	@Override
	protected View createFooterView(ViewGroup root) {
		// Inflated without a parent, so explicit layout params give it full width and the main
		// button height.
		bottomBar = LayoutInflater.from(getContext()).inflate(R.layout.list_framework_edit_bottom, null);
		bottomBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.btn_main_btn_height)));

		selectAllButton = (ImageTextView) bottomBar.findViewById(R.id.btn_select_all);
		deleteButton = (ImageTextView) bottomBar.findViewById(R.id.btn_delete);
		reselectButton = (ImageTextView) bottomBar.findViewById(R.id.btn_re_select);

		selectAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		reselectButton.setOnClickListener(this);

		return bottomBar;
	}

	/**
	 * Select-all and reselect rebuild the map from the current items with all true or all false.
	 * Delete passes only the checked keys to deleteKeys, or shows a toast when none are checked.
	 * The adapter is refreshed in every branch so that row states follow the map.
	 */
	@Override
	public void onClick(View v) {
		if (selectAllButton == v) {
			selectionMap.clear();
			for (int i = 0; i < items.size(); i++) {
				selectionMap.put(keyOf(items.get(i)), true);
			}
			updateSelectButtons();
		} else if (reselectButton == v) {
			selectionMap.clear();
			for (int i = 0; i < items.size(); i++) {
				selectionMap.put(keyOf(items.get(i)), false);
			}
			updateSelectButtons();
		} else if (deleteButton == v) {
			List<String> keys = getSelectedKeys();

			if (keys.size() > 0) {
				deleteKeys(keys);
			} else {
				mainActivity.showToast(R.string.download_delete_no_select);
			}
		}
		notifyAdapterChanged();
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// An empty or missing list leaves edit mode and hides title search, since there is nothing
		// to select or search.
		if (items == null || items.isEmpty()) {
			if (editMode) {
				exitEditMode();
			}
			mainActivity.setTitleSearchVisible(false);
		} else {
			mainActivity.setTitleSearchVisible(true);
		}
	}

	protected List<String> getSelectedKeys() {
		Iterator<Map.Entry<String, Boolean>> it = selectionMap.entrySet().iterator();
		List<String> keys = new ArrayList<String>();

		while (it.hasNext()) {
			Map.Entry<String, Boolean> entry = it.next();

			Boolean isCheck = entry.getValue();
			String key = entry.getKey();

			// Null values, false values and empty keys are all skipped.
			if (isCheck != null && isCheck && !TextUtils.isEmpty(key)) {
				keys.add(key);
			}
		}
		return keys;
	}

	protected void updateSelectButtons() {
		// Counts must match before values are checked, because a map with fewer entries than items
		// cannot be fully selected. This needs keyOf to give each item a distinct key, since items
		// sharing a key collapse into one entry.
		boolean isSelectAll = selectionMap.size() == items.size();

		if (isSelectAll) {
			for (Map.Entry<String, Boolean> entry : selectionMap.entrySet()) {
				Boolean value = entry.getValue();
				if (value == null || !value) {
					isSelectAll = false;
					break;
				}
			}
		}

		// Exactly one of the two buttons is shown: reselect when everything is checked, select-all
		// otherwise.
		reselectButton.setVisibility(isSelectAll ? View.VISIBLE : View.GONE);
		selectAllButton.setVisibility(isSelectAll ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setupListAction() {
		mainActivity.setTitleLeftAction(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_edit), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMode) {
					exitEditMode();
				} else if (items != null && !items.isEmpty()) {
					enterEditMode();
				}
			}
		});
	}

	protected void enterEditMode() {
		editMode = true;

		// Both calls pass !editMode after it is set, so back and shadow are hidden while editing
		// and shown again on exit.
		mainActivity.setTitleBackVisible(!editMode);
		mainActivity.setTitleShadowVisible(!editMode);
		mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_right_back));
		bottomBar.setVisibility(View.VISIBLE);

		selectionMap.clear();
		for (E item : items) {
			selectionMap.put(keyOf(item), false);
		}

		notifyAdapterChanged();
		updateSelectButtons();
	}

	protected void exitEditMode() {
		editMode = false;

		mainActivity.setTitleBackVisible(!editMode);
		mainActivity.setTitleShadowVisible(!editMode);
		mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_edit));
		bottomBar.setVisibility(View.GONE);

		notifyAdapterChanged();
	}

	@Override
	public final void onItemClick(View view, int position, E item) {

		if (editMode) {
			// A key missing from the map counts as unselected, so the first tap checks it.
			Boolean isSelected = selectionMap.get(keyOf(item));
			isSelected = isSelected == null ? false : isSelected;
			selectionMap.put(keyOf(item), !isSelected);

			notifyAdapterChanged();
			updateSelectButtons();
		} else {
			onNormalItemClick(view, position, item);
		}
	}

	public abstract void onNormalItemClick(View view, int position, E item);

	@Override
	public boolean handleBackPress() {
		boolean handled = false;
		if (editMode) {
			exitEditMode();
			handled = true;
		}
		return handled || super.handleBackPress();
	}

	protected abstract String keyOf(E item);

	protected abstract void deleteKeys(List<String> keys);

}

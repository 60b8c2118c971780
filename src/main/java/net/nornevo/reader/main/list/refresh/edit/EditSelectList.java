/*
 * Adds an edit mode for selecting and deleting rows of a cursor-backed list. The title-bar action
 * from setupListAction toggles edit mode. Entering it hides the back button and shadow and shows a
 * bottom bar built as the list footer. Selection lives in a SparseBooleanArray keyed by row
 * position. Taps in edit mode toggle it, and the bar's buttons select all, clear all, or pass the
 * selected positions to deleteSelected. updateSelectionButtons shows either the select-all or the
 * clear-all button, depending on whether every row is selected.
 */
package net.nornevo.reader.main.list.refresh.edit;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.utils.NightModeUtils;

public abstract class EditSelectList<E extends Serializable, VH extends ComicListFragment.ComicViewHolder>
        extends PagedCursorList<E, VH> implements View.OnClickListener {

    private View bottomBar;
    private ImageTextView selectAllButton;
    private ImageTextView deleteButton;
    private ImageTextView reSelectButton;
    /**
     * Keyed by cursor position; a missing key counts as unselected.
     */
    private SparseBooleanArray selectionStates = new SparseBooleanArray();
    private boolean editMode = false;

    @Override
    protected List<E> loadItems() {
        //do nothing
        return null;
    }

    @Override
    protected void hideFlag(VH vh) {
        //do nothing;
    }

    @Override
    protected void bindItemFlag(VH vh, E e) {
        //do nothing
    }

    @Override
    protected View createFooterView(ViewGroup container) {
        // The bottom bar is only created here, so enterEditMode relies on the footer having been
        // built first.
        bottomBar = LayoutInflater.from(getContext()).inflate(R.layout.list_framework_edit_bottom, null);
        selectAllButton = (ImageTextView) bottomBar.findViewById(R.id.btn_select_all);
        deleteButton = (ImageTextView) bottomBar.findViewById(R.id.btn_delete);
        reSelectButton = (ImageTextView) bottomBar.findViewById(R.id.btn_re_select);

        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        reSelectButton.setOnClickListener(this);
        return bottomBar;
    }

    @Override
    public void onClick(View v) {
        if (selectAllButton == v) {
            selectionStates.clear();
            // Marks every cursor row, from 0 to getCount()-1, as selected.
            for (int i = 0; i < cursor.getCount(); i++) {
                selectionStates.put(i, true);
            }
            notifyAdapterChanged();
            updateSelectionButtons();

        } else if (reSelectButton == v) {
            selectionStates.clear();
            for (int i = 0; i < cursor.getCount(); i++) {
                selectionStates.put(i, false);
            }
            notifyAdapterChanged();
            updateSelectionButtons();

        } else if (deleteButton == v) {
            // Deleting with nothing selected only shows a toast.
            List<Integer> positions = getSelectedPositions();
            if (positions.size() > 0) {
                deleteSelected(positions);
            } else {
                mainActivity.showToast(R.string.download_delete_no_select);
            }
            notifyAdapterChanged();
        }
    }

    private List<Integer> getSelectedPositions() {
        List<Integer> result = new ArrayList<Integer>();
        // SparseBooleanArray iterates its keys in ascending order, so {0:false, 2:true, 5:true}
        // yields [2, 5].
        for (int i = 0; i < selectionStates.size(); i++) {
            if (selectionStates.valueAt(i)) {
                result.add(selectionStates.keyAt(i));
            }
        }
        return result;
    }

    protected abstract void deleteSelected(List<Integer> positions);

    private void updateSelectionButtons() {
        // All rows count as selected only when there is one entry per row and every entry is true.
        // With 3 rows and {0:true, 1:false, 2:true}, the loop stops at 1, so select-all stays
        // visible.
        boolean allSelected = (selectionStates.size() == cursor.getCount());
        if (allSelected) {
            int i = 0;
            while ((i < selectionStates.size())
                    && selectionStates.valueAt(i)) {
                i += 1;
            }
            if (i != selectionStates.size()) {
                allSelected = false;
            }
        }
        reSelectButton.setVisibility(allSelected ? View.VISIBLE : View.GONE);
        selectAllButton.setVisibility(allSelected ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setupListAction() {
        mainActivity.setTitleLeftAction(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
            }
        });
    }

    private void enterEditMode() {
        editMode = true;
        // editMode is already true here, so these calls hide the back button and shadow. The title
        // image switches to a back-style resource for leaving edit mode.
        mainActivity.setTitleBackVisible(!editMode);
        mainActivity.setTitleShadowVisible(!editMode);
        mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_right_back));

        bottomBar.setVisibility(View.VISIBLE);

        // Starts every row unselected so that updateSelectionButtons can compare the entry count
        // with the row count.
        selectionStates.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            selectionStates.put(i, false);
        }
        notifyAdapterChanged();
        updateSelectionButtons();
    }

    private void exitEditMode() {
        // Guarded, so a call outside edit mode only refreshes the adapter. Selections are kept
        // until the next entry clears them.
        if (editMode) {
            editMode = false;
            mainActivity.setTitleBackVisible(!editMode);
            mainActivity.setTitleShadowVisible(!editMode);
            mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_edit));
            bottomBar.setVisibility(View.GONE);
        }
        notifyAdapterChanged();
    }

    /**
     * final so edit-mode toggling cannot be bypassed; subclasses handle ordinary taps in
     * onNormalItemClick.
     */
    public final void onItemClick(View view, int position, E e) {
        if (editMode) {
            Boolean selected = selectionStates.get(position);
            if (selected == null) {
                selected = false;
            }
            selectionStates.put(position, !selected);
            notifyAdapterChanged();
            updateSelectionButtons();
        } else {
            onNormalItemClick(view, position, e);
        }
    }

    public abstract void onNormalItemClick(View view, int position, E e);
}

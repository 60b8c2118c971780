/*
 * Backs a selectable list with a database Cursor instead of an item list. requestItems runs off
 * the main thread during the base reload; it closes the previous cursor and takes a new one from
 * createCursor. The item count comes from the cursor. Each row becomes an item only when asked
 * for, by ItemCursor moving to that position and calling the subclass's createItem.
 */
package net.nornevo.reader.main.list.refresh.edit;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.io.Serializable;

import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.refresh.BaseSelectableList;
import net.nornevo.reader.utils.Logger2;

public abstract class PagedCursorList<E extends Serializable, VH extends ComicListFragment.ComicViewHolder>
        extends BaseSelectableList<E, VH> {

    protected ItemCursor cursor;

    @Override
    protected void requestItems() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = createCursor();
    }

    @Override
    protected int getCustomItemCount() {
        // Zero before the first load, so the adapter sees an empty list.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    protected boolean hasCustomItemCount() {
        return true;
    }

    @Override
    protected E getItemAt(int position) {
        // Assumes a cursor exists. getItem returns null for a closed cursor or an out-of-range
        // position.
        return cursor.getItem(position);
    }

    protected abstract ItemCursor createCursor();

    public abstract class ItemCursor extends CursorWrapper {

        public ItemCursor(Cursor cursor) {
            super(cursor);
        }

        public E getCurrent() {
            return currentItem();
        }

        protected abstract E createItem(CursorWrapper cursor);

        public E getItem(int position) {
            E item = null;
            // moveToPosition is false past either end, so position 5 on a 5-row cursor yields
            // null.
            if (!isClosed() && moveToPosition(position)) {
                item = currentItem();
            }
            return item;
        }

        public String getStringAt(int position, int columnIndex) {
            String result = null;
            Logger2.debug("PagedDBItemFragment", "LocalEpisodeCursor moveToPosition");
            if (moveToPosition(position)) {
                result = currentString(columnIndex);
            }
            return result;
        }

        private E currentItem() {
            E item = null;
            // Guards the before-first and after-last positions, where no row can be read.
            if (!isBeforeFirst() && !isAfterLast()) {
                item = createItem(ItemCursor.this);
            }
            return item;
        }

        private String currentString(int columnIndex) {
            String result = null;
            if (!isBeforeFirst() && !isAfterLast()) {
                result = getString(columnIndex);
            }
            return result;
        }
    }
}

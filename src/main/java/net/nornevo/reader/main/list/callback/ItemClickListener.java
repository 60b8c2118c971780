/*
 * Receives taps and long presses on list items, with their position and item.
 */
package net.nornevo.reader.main.list.callback;

import android.view.View;

public interface ItemClickListener<E> {
    void onItemClick(View view, int position, E e);

    boolean onItemLongClick(View view, int position, E e);
}

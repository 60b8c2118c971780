/*
 * Autocomplete adapter that binds one cursor column to one view. It runs a comic-name search for
 * each filter text and turns a chosen row back into that column's string.
 */
package net.nornevo.reader.search;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import net.nornevo.reader.database.MetaComicDao;

public class SuggestionCursorAdapter extends SimpleCursorAdapter {
	Context context;
	private String comicNameColumnName;

	public SuggestionCursorAdapter(Context context, int layout, Cursor c,
			String from, int to) {
		super(context, layout, c, new String[] { from }, new int[] { to });
		this.context = context;
		this.comicNameColumnName = from;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null constraint gives a null cursor.
		if (constraint != null) {
			// The constraint is cast to String, so any other CharSequence type throws
			// ClassCastException.
			String searchKey = (String) constraint;
			return MetaComicDao.searchComicCursorByName(context, searchKey);
		}
		return null;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// The column index is looked up by name on every conversion.
		final int columnIndex = cursor.getColumnIndex(comicNameColumnName);
		final String str = cursor.getString(columnIndex);
		if (cursor.isClosed()) {
			cursor.close();
		}
		return str;
	}

}

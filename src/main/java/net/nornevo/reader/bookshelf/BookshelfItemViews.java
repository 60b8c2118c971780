/*
 * Groups public references to the two images and four text views that make up one bookshelf item.
 */
package net.nornevo.reader.bookshelf;

import android.widget.ImageView;
import android.widget.TextView;

public class BookshelfItemViews {

	public ImageView coverView;
	public ImageView thumbView;

	public TextView nameView;
	public TextView authorView;

	public TextView updateView;

	public TextView statusView;
}

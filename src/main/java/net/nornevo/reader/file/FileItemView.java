package net.nornevo.reader.file;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.nornevo.reader.R;

/**
 * Class which wraps a file list item data from perspective of graphical entity
 * 
 */
public class FileItemView extends LinearLayout {

	/** Icon */
	private ImageView icon;

	/** Title */
	private TextView title;

	/** Info */
	private TextView info;

	/** Type */
	private TextView type;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param item
	 *            File item data to be wrapped
	 */
	public FileItemView(final Context context, final FileItem item) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated children become children of this view and
		// findViewById below can find them.
		inflater.inflate(R.layout.item_filelist, this, true);

		icon = (ImageView) findViewById(R.id.icon);
		title = (TextView) findViewById(R.id.text);
		info = (TextView) findViewById(R.id.info);
		type = (TextView) findViewById(R.id.type);
	}

	/**
	 * Sets the title text
	 * 
	 * @param text
	 *            Text
	 */
	public void setTitle(final String text) {
		title.setText(text);
	}

	/**
	 * Sets the info text
	 * 
	 * @param infoString
	 *            Info string
	 */
	public void setInfo(final String infoString) {
		// A null or empty info hides the line with GONE so it takes no space.
		if (infoString == null || infoString.length() == 0) {
			info.setVisibility(View.GONE);
		} else {
			info.setVisibility(View.VISIBLE);
		}
		info.setText(infoString);
	}

	/**
	 * Sets the icon drawable
	 * 
	 * @param iconDrawable
	 *            Icon drawable
	 */
	public void setIcon(final Drawable iconDrawable) {
		icon.setImageDrawable(iconDrawable);
	}

	/**
	 * Sets the type text
	 * 
	 * @param typeText
	 *            Type text
	 */
	public void setType(final String typeText) {
		// Receives the item's mime constant as given, for example ZIP_MIME_TYPE.
		type.setText(typeText);
	}

}

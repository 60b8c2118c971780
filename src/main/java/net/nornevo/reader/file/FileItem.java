package net.nornevo.reader.file;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.DecimalFormat;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.Logger2;

/**
 * Class which contains data to be shown in file list. Keeps data of a file or a
 * folder.
 * 
 */
public class FileItem {
	/** Directory type file list item MIME type definition */
	public static final String DIRECTORY_MIME_TYPE = "DIRECTORYMIMETYPE";

	/** Zip type file list item MIME type definition */
	public static final String ZIP_MIME_TYPE = "ZIPMIMETYPE";

	/** None type file list item MIME type */
	public static final String NONE_MIME_TYPE = "NONEMIMETYPE";

	private static final String TAG = FileItem.class.getName();

	/** File item text */
	private String name;

	/** File item icon */
	private Drawable icon;

	/** MIME type */
	private String mimeType;

	/** Is item selected */
	private boolean selected;

	/** Is item enabled */
	private boolean enabled;

	/** File item additional data */
	private String info;

	/** File item path */
	private String path;

	private long size;

	/**
	 * Constructor
	 * 
	 * @param text
	 *            Text
	 * @param icon
	 *            Icon
	 */
	public FileItem(final String text, final Drawable icon) {
		// Defaults: enabled, not selected, empty info and path, size 0, NONE mime type. Only name
		// and icon come from the arguments.
		this.name = "";
		this.selected = false;
		this.enabled = true;
		this.info = "";
		this.path = "";
		this.size = 0;
		this.mimeType = NONE_MIME_TYPE;
		this.icon = icon;
		this.name = text;
		this.mimeType = NONE_MIME_TYPE;
	}

	/**
	 * Constructs and returns a zip type file item
	 * 
	 * @param context
	 *            Context
	 * @param file
	 *            Physical file
	 * 
	 * @return File item
	 */
	public static FileItem createZipItem(Context context, File file) {
		// The icon is resolved through a theme attribute, so the drawable depends on the context's
		// current theme.
		Drawable icon = null;
		if (icon == null) {
			icon = context.getResources().getDrawable(
					NightModeUtils.getThemeResourceId(context.getTheme(),
							R.attr.ic_thb_mimetype_zip));
		}
		FileItem item = new FileItem(file.getName(), icon);
		item.setMimeType(FileItem.ZIP_MIME_TYPE);

		// info holds the readable size. The size field is left at 0 here.
		item.setInfo(formatSize(context, file.length()));
		item.setPath(file.getAbsolutePath());
		return item;
	}

	/**
	 * Below 1024 bytes the raw byte count is shown. Otherwise the size is shown in KB with two
	 * decimals, and in MB once it passes 1024 KB. For example, 1536 gives "1.50 " through
	 * zip_infok, and 3145728 gives "3.00 " through zip_infom. Exactly 1048576 bytes stays in KB as
	 * "1024.00 ".
	 */
	private static String formatSize(Context context, long size) {
		String szSize = "";
		if (size < 1024) {
			szSize = context.getString(R.string.zip_info, size);
		} else {
			DecimalFormat format = new DecimalFormat("0.00 ");
			double dSize = size / 1024.0;

			if (dSize > 1024) {
				szSize = context.getString(R.string.zip_infom,
						format.format(dSize / 1024.0));
			} else {
				szSize = context
						.getString(R.string.zip_infok, format.format(dSize));
			}
		}

		return szSize;
	}

	/**
	 * Constructs and returns a folder type file item
	 * 
	 * @param context
	 *            Context
	 * @param file
	 *            Physical file
	 * 
	 * @return File item
	 */
	public static FileItem createDirectoryItem(Context context, File file) {

		Drawable icon = null;
		if (icon == null) {
			icon = context.getResources().getDrawable(
					NightModeUtils.getThemeResourceId(context.getTheme(),
							R.attr.ic_thb_generic_folder));
		}

		FileItem item = new FileItem(file.getName(), icon);
		item.setMimeType(FileItem.DIRECTORY_MIME_TYPE);

		// Overwritten below by the child-count text.
		item.setInfo(file.getName());

		int folderCount = 0;
		int fileCount = 0;
		// Counts only direct children. An unreadable folder returns null and is shown as empty.
		File[] files = file.listFiles();
		if (files != null) {
			for (File file1 : files) {
				try {
					if (file1.isDirectory()) {
						folderCount++;
					} else {
						fileCount++;
					}
				} catch (Exception e) {
					Logger2.log(TAG, "parse folder failed!");
				}
			}
		}

		String info = "";
		if (folderCount == 0 && fileCount == 0) {
			info = context.getString(R.string.empty_folder);
		} else {
			info = context.getString(R.string.foler_info, folderCount,
					fileCount);
		}
		item.setInfo(info);
		item.setPath(file.getAbsolutePath());
		return item;
	}

	/**
	 * @return Enabled state
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set enabled state
	 * 
	 * @param enabled
	 *            Enabled state
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Get file item text
	 * 
	 * @return Text
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set file item text
	 * 
	 * @param name
	 *            Text
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get stored file item icon associated with this item
	 * 
	 * @return Icon
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Associate given icon with this file item
	 * 
	 * @param icon
	 *            Icon
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Get stored MIME type
	 * 
	 * @return MIME type
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Set MIME type
	 * 
	 * @param mimeType
	 *            MIME type
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return Selection status
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Set selected status
	 * 
	 * @param selected
	 *            Selection status
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return File item info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * Set info string to file item
	 * 
	 * @param info
	 *            Info string
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * @return Path of the file item
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set path to file item
	 * 
	 * @param path
	 *            Path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return Size of the file item
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Set size to file item
	 * 
	 * @param size
	 *            Size
	 */
	public void setSize(long size) {
		this.size = size;
	}

}

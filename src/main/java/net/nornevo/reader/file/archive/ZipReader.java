/*
 * Lists a zip archive's image entries when accepts runs. It opens the file, keeps non-directory
 * names that pass AppConstants.isImageFile and do not start with a dot or __MACOSX, sorts them,
 * and closes the file. getEntries and getCount then serve that cached list, which stays null until
 * accepts is called.
 */
package net.nornevo.reader.file.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.utils.AppConstants;

public class ZipReader extends ArchiveReader {
	public ArrayList<String> entries;
	private String path = null;

	@Override
	public List getEntries() {
		return getEntryList();
	}

	@Override
	public boolean accepts(String path) {
		// A fresh list on each call keeps repeated accepts calls from piling up entries.
		entries = new ArrayList<String>();
		this.path = path;
		return loadEntries();
	}

	private boolean loadEntries() {
		ZipFile zf = null;
		try {
			zf = new ZipFile(path);

			Enumeration<?> e = zf.entries();
			ZipEntry ze = null;
			while (e.hasMoreElements()) {
				ze = (ZipEntry) e.nextElement();
				String entryName = ze.getName();
				if (!ze.isDirectory() && isValidEntry(entryName)) {
					entries.add(entryName);
				}
			}
			// This is plain string order, so page10.jpg sorts before page2.jpg.
			sortEntries();
			return entries.size() != 0;
		} catch (IOException e) {
			return false;
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean isValidEntry(String entryName) {
		return !entryName.startsWith(".") && !entryName.startsWith("__MACOSX")
				&& AppConstants.isImageFile(entryName);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	public ArrayList<String> getEntryList() {
		return entries;
	}

	private void sortEntries() {
		Collections.sort(entries);
	}
}

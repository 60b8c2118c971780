package net.nornevo.reader.file.archive;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.nornevo.reader.utils.AppConstants;

public class RarReader extends ArchiveReader {
	public Archive archive = null;
	public ArrayList<String> entries;

	private String path = null;

	@Override
	public List getEntries() {
		return getEntryList();
	}

	@Override
	public boolean accepts(String path) {
		// Each call clears and rebuilds the list. getCount needs this to have run, since entries
		// is null until then.
		entries = new ArrayList<String>();
		this.path = path;
		return loadEntries();
	}

	private boolean loadEntries() {
		File file = new File(path);
		try {
			// A failure is only logged. With archive still null, the loop is skipped and accepts
			// returns false.
			archive = new Archive(file);
		} catch (RarException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (archive != null) {
			FileHeader entry = archive.nextFileHeader();
			while (entry != null) {
				// The filter tests the plain name string, but the stored name is the wide name
				// when the header is flagged unicode.
				if (!entry.isDirectory() && isValidEntry(entry.getFileNameString())) {
					String name;
					if (entry.isUnicode()) {
						name = entry.getFileNameW();
					} else {
						name = entry.getFileNameString();
					}
					entries.add(name);
				}
				entry = archive.nextFileHeader();
			}
		}
		// True only if at least one image entry was found; entries stay in archive order,
		// unsorted.
		return entries.size() != 0;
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
	
	public FileHeader getFileHeader(String path) {
		// Needs accepts to have opened the archive. Compares with getFileNameString and returns
		// null when no header matches.
		Iterator<FileHeader> it = archive.getFileHeaders().iterator();
		while (it.hasNext()) {
			FileHeader fileHeader = it.next();
			if (fileHeader.getFileNameString().equals(path)) {
				return fileHeader;
			}
		}
		return null;
	}
}

/*
 * Wraps an archive path with a reader picked by its lower-cased suffix: zip or cbz give ZipReader,
 * rar or cbr give RarReader, and other paths get none, so queries return false, null or 0.
 */
package net.nornevo.reader.file.archive;

import java.util.List;
import java.util.Locale;

public class ArchiveFile {
	public String path;
	public ArchiveReader reader;
	
	public ArchiveFile(String path) {
		this.path = path;
		
		if (path.toLowerCase(Locale.ROOT).endsWith("zip")
				|| path.toLowerCase(Locale.ROOT).endsWith("cbz") ) {
			reader = new ZipReader();
		} else if (path.toLowerCase(Locale.ROOT).endsWith("rar")
				|| path.toLowerCase(Locale.ROOT).endsWith("cbr")) {
			reader = new RarReader();
		}
	}
	
	public ArchiveFile() {
	}
	
	/**
	 * ZipReader loads its entries inside accepts, so call this before getEntries or getCount.
	 */
	public boolean isSupported() {
		return reader == null ? false : reader.accepts(path);
	}
	
	public List<String> getEntries() {
		return reader ==  null ? null : reader.getEntries();
	}

	public int getCount() {
		return reader ==  null ? 0 : reader.getCount();
	}

}

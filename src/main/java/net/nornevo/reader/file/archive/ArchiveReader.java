/*
 * Base reader whose defaults accept no path, count zero entries and return null.
 */
package net.nornevo.reader.file.archive;

import java.util.List;

public class ArchiveReader {
	public boolean accepts(String path) {
		return false;
	}

	public int getCount() {
		return 0;
	}
	
	public List<String> getEntries() {
		return null;
	}

	public String getPath() {
		return null;
	}
}

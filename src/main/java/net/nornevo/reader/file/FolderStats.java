/*
 * Public counters for one folder. countEntries adds to three of them.
 */
package net.nornevo.reader.file;

public class FolderStats {

	public int mediaCount;
	public int folderCount;
	public int fileCount;
	public long totalSize;
	public String label;
	public int rank;
	public int position = 0;

}

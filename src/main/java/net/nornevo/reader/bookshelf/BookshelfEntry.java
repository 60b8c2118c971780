/*
 * Plain mutable holder of a URL, a title and a count, with public fields and no behaviour.
 */
package net.nornevo.reader.bookshelf;

public class BookshelfEntry {
	public String url;
	public String title;
	public int count;
}

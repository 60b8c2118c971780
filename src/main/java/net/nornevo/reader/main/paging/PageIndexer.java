/*
 * Lets a caller set and read back a current page index.
 */
package net.nornevo.reader.main.paging;

public interface PageIndexer {
    void setPageIndex(int index);
    int getPageIndex();
}

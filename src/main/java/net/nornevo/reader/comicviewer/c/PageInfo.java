/*
 * Plain data for one page: its locations, pixel size, byte size and thumbnail URL.
 */
package net.nornevo.reader.comicviewer.c;

public class PageInfo {
    public String url;
    public String localPath;
    public int width;
    public int sizeBytes;
    public int height;

    public String thumbnailUrl;
}

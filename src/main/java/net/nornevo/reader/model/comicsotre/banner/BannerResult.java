package net.nornevo.reader.model.comicsotre.banner;

import java.util.List;

/**
 * One page of banners as returned by BannerParser. results is null when the response had no
 * results array.
 */
public class BannerResult {
    public int count;
    /**
     * Copied with optString, so an absent key gives "" rather than null.
     */
    public String next;
    public String previous;
    public List<BannerItem> results;
}

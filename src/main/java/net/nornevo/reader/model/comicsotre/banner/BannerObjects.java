/*
 * Resource counts and a meta id that BannerParser copies from a banner item's "objects" JSON
 * object.
 */
package net.nornevo.reader.model.comicsotre.banner;

public class BannerObjects {
    public int unauthorizedResourceCount;
    public long metaId;
    public int authorizedResourceCount;
}

/*
 * Stores a resource's comic id, resource id and a reversed flag. getId joins the first two as
 * text, so "ab" and 12 give "ab12".
 */
package net.nornevo.reader.model;

public class AntiOrder {

    public String siteName = "";

    public int resId = 0;

    public boolean reversed = false;

    public AntiOrder() {
    }

    public AntiOrder(Resource res, boolean reversed) {
        siteName = res.comicId;
        resId = res.resourceId;
        this.reversed = reversed;
    }

    public String getId() {
        return siteName + resId;
    }

}

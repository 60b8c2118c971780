/*
 * Serializable bean for a category: a name, an int count, an int array of sid values and a list of
 * CatalogIcon. The setters store the array and list references as given and the getters return
 * them, so callers share those objects with this one.
 */
package net.nornevo.reader.model;

import java.io.Serializable;
import java.util.List;

import net.nornevo.reader.model.animation.CatalogIcon;

public class ComicCategoryModel implements Serializable {

    private static final long serialVersionUID = 478878840220327568L;

    private int count;

    private String name;

    private int[] sid;

    private List<CatalogIcon> icons;

    public List<CatalogIcon> getIcons() {
        return icons;
    }

    public void setIcons(List<CatalogIcon> icons) {
        this.icons = icons;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int[] getSid() {
        return sid;
    }

    public void setSid(int[] sid) {
        this.sid = sid;
    }

}

/*
 * Serializable bean pairing a category name with a count, where the count is kept as a String,
 * unlike the int count in ComicCategoryModel.
 */
package net.nornevo.reader.model;

import java.io.Serializable;

public class ComicCategory implements Serializable {

    private static final long serialVersionUID = -6378859129445918878L;

    private String count;

    private String name;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}

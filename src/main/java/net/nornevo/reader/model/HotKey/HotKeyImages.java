/*
 * Groups a list of image entries under an id, a type string and an sid, as a serializable bean
 * that hot-search records hold in lists.
 */
package net.nornevo.reader.model.HotKey;

import java.io.Serializable;
import java.util.List;

/**
 * 图片热词
 */
public class HotKeyImages implements Serializable {
    
    private static final long serialVersionUID = 2771845143455305996L;
    
    private int id;
    
    private String type;
    
    private int sid;
    
    private List<HotKeyImageItem> images;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public List<HotKeyImageItem> getImages() {
        return images;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getImages.
     */
    public void setImages(List<HotKeyImageItem> images) {
        this.images = images;
    }
    
}

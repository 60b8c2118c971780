/*
 * Holds one image entry as a serializable bean: id, URL, title, description, height, width, a size
 * and an enabled flag, each read and written through plain accessors with no checks.
 */
package net.nornevo.reader.model.HotKey;

import java.io.Serializable;

/**
 * 图像热词项
 */
public class HotKeyImageItem implements Serializable {
    
    /**
     * Fixed so that serialized copies stay readable while the field set stays compatible; change
     * it only when a field change breaks that.
     */
    private static final long serialVersionUID = 475857839042478975L;

    private int id;
    
    private String url;
    
    private String title;
    
    private String description;
    
    private int height;
    
    private int width;
    
    private int size;
    
    private boolean enabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes the same field that isEnabled reads but under a different name, so code that pairs
     * accessors by name sees them as separate properties.
     */
    public void setIs_enabled(boolean enabled) {
        this.enabled = enabled;
    }

}

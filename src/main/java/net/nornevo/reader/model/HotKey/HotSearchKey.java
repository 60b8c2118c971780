/*
 * Holds one hot-search record as a serializable bean: its id, title, basis, date and type strings,
 * creation and update times, a list of entries and a list of image groups. The dates and times
 * stay raw strings; nothing here parses or checks them. Accessors for the two times use
 * underscored names over camelCase fields.
 */
package net.nornevo.reader.model.HotKey;

import java.io.Serializable;
import java.util.List;

/**
 * 热搜
 */
public class HotSearchKey implements Serializable {
    
    private static final long serialVersionUID = -8755103177321078797L;
    private int id;
    private String title;
    private String basis;
    private String date;
    private String type;
    /**
     * Stored as given, with no format check; compare or sort these only after parsing them.
     */
    private String dtUpdated;
    private String dtCreated;
    private List<HotSearchKeyItem> items;
    private List<HotKeyImages> images;
    
    /**
     * id
     */
    public int getId() {
        return id;
    }
    /**
     * id
     */
    public void setId(int id) {
        this.id = id;
    }
    /**
     * 标题
     */
    public String getTitle() {
        return title;
    }
    /**
     * 标题
     */
    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * 有效期限
     */
    public String getBasis() {
        return basis;
    }
    /**
     * 有效期限
     */
    public void setBasis(String basis) {
        this.basis = basis;
    }
    /**
     * 日期
     */
    public String getDate() {
        return date;
    }
    /**
     * 日期
     */
    public void setDate(String date) {
        this.date = date;
    }
    /**
     * 返回类型
     */
    public String getType() {
        return type;
    }
    /**
     * 返回类型
     */
    public void setType(String type) {
        this.type = type;
    }
    /**
     * 更新的时间
     */
    public String getDt_updated() {
        return dtUpdated;
    }
    /**
     * 更新的时间
     */
    public void setDt_updated(String dtUpdated) {
        this.dtUpdated = dtUpdated;
    }
    /**
     * 创建的时间
     */
    public String getDt_created() {
        return dtCreated;
    }
    /**
     * 创建的时间
     */
    public void setDt_created(String dtCreated) {
        this.dtCreated = dtCreated;
    }
    /**
     * 热搜项
     */
    public List<HotSearchKeyItem> getItems() {
        return items;
    }
    /**
     * 热搜项
     */
    public void setItems(List<HotSearchKeyItem> items) {
        // Stores the given list itself, not a copy, so the caller and this record share it; the
        // same holds for setImages.
        this.items = items;
    }
    /**
     * 热词图片
     */
    public List<HotKeyImages> getImages() {
        return images;
    }
    /**
     * 热词图片
     */
    public void setImages(List<HotKeyImages> images) {
        this.images = images;
    }

    
}

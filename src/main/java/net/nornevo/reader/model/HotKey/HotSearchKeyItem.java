/*
 * Holds one entry of a hot-search record as a serializable bean: content text, a score, an sid, a
 * description, an object id, a content type and an object string. Each accessor only reads or
 * writes its own field; nothing checks ranges or ties the fields together.
 */
package net.nornevo.reader.model.HotKey;

import java.io.Serializable;

/**
 * 热搜项
 */
public class HotSearchKeyItem implements Serializable {
    
    private static final long serialVersionUID = -6926441001953052146L;
    
    private String content;
    
    private int score;
    
    private int sid;
    
    private String description;
    
    /**
     * Kept apart from the object string; setting one does not change the other.
     */
    private int objectId;
    
    private int contentType;
    
    private String object;
    
    /**
     * 内容
     */
    public String getContent() {
        return content;
    }
    /**
     * 内容
     */
    public void setContent(String content) {
        this.content = content;
    }
    /**
     * 得分情况
     */
    public int getScore() {
        return score;
    }
    /**
     * 得分情况
     */
    public void setScore(int score) {
        this.score = score;
    }
    /**
     * 条目ID
     */
    public int getSid() {
        return sid;
    }
    /**
     * 条目ID
     */
    public void setSid(int sid) {
        this.sid = sid;
    }
    /**
     * 描述
     */
    public String getDescription() {
        return description;
    }
    /**
     * 描述
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * 对象ID
     */
    public int getObject_id() {
        return objectId;
    }
    /**
     * 对象ID
     */
    public void setObject_id(int objectId) {
        this.objectId = objectId;
    }
    /**
     * 内容类型
     */
    public int getContent_type() {
        // Any int is stored; no set of allowed content types is enforced here.
        return contentType;
    }
    /**
     * 内容类型
     */
    public void setContent_type(int contentType) {
        this.contentType = contentType;
    }
    /**
     * 对象
     */
    public String getObject() {
        return object;
    }
    /**
     * 对象
     */
    public void setObject(String object) {
        this.object = object;
    }

    
    
}

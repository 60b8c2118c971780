/*
 * Serializable model of one user comment with its author, target object, rating, vote and reply
 * counts, allowed operations, parent-comment details and timestamps, plus a local sentStatus.
 * parse builds one from JSON through the application's shared Jackson ObjectMapper. Jackson takes
 * property names from accessor names, so the underscore setters (setUser_id, setIs_voted) define
 * the JSON keys read, such as user_id and is_voted. The isVoted, isDeleted and isReviewed getters
 * expose the properties voted, deleted and reviewed when written out. parse returns null on empty
 * input or any read failure, so callers must check the result.
 */
package net.nornevo.reader.model.comment;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.utils.StringUtils;

public class Comment implements Serializable {

    private static final long serialVersionUID = -4813660893641700872L;

    /**
     * Returns null for empty input or when the mapper throws an IOException; the exception is only
     * printed.
     */
    public static Comment parse(String json) {
        Comment comment = null;
        if (StringUtils.isEmptyValue(json)) {
            return comment;
        }
        try {
            // The mapper comes from the application singleton, so that instance must exist before
            // parse is called.
            comment = ComicKongApp.getInstance().getObjectMapper()
                    .readValue(json, Comment.class);
            // setSentStatus is also a bean property, so JSON carrying a sentStatus would set it;
            // this call forces every parsed comment back to 2.
            comment.setSentStatus(2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * The JSON key for each field comes from its setter's name, not from the field name.
     */
    private int id;
    private int userId;
    private String userAvatar;
    private String userNickname;
    private int objectId;
    private String contentType;
    private float rating;
    private String comment;
    private int replies;
    private int votes;
    private boolean voted;
    private List<String> operations;
    private boolean deleted;
    private boolean reviewed;
    private String dtCreated;
    private String dtUpdated;
    private String objectTitle;
    private String reply;
    private int parent;
    private int parentUserId;
    private String parentUserNickname;

    /**
     * Instances built directly also start at 2, matching what parse assigns.
     */
    private int sentStatus = 2;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return userId;
    }

    public void setUser_id(int userId) {
        this.userId = userId;
    }

    public String getUser_avatar() {
        return userAvatar;
    }

    public void setUser_avatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUser_nickname() {
        return userNickname;
    }

    public void setUser_nickname(String userNickname) {
        this.userNickname = userNickname;
    }

    public int getObject_id() {
        return objectId;
    }

    public void setObject_id(int objectId) {
        this.objectId = objectId;
    }

    public String getContent_type() {
        return contentType;
    }

    public void setContent_type(String contentType) {
        this.contentType = contentType;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public boolean isVoted() {
        return voted;
    }

    /**
     * The setter prefix "Is_" makes Jackson read this flag from "is_voted", while isVoted exposes
     * it as "voted" when serialized.
     */
    public void setIs_voted(boolean voted) {
        this.voted = voted;
    }

    public List<String> getOperations() {
        return operations;
    }

    public void setOperations(List<String> operations) {
        this.operations = operations;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setIs_deleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setIs_reviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    public String getDt_created() {
        return dtCreated;
    }

    public void setDt_created(String dtCreated) {
        this.dtCreated = dtCreated;
    }

    public String getDt_updated() {
        return dtUpdated;
    }

    public void setDt_updated(String dtUpdated) {
        this.dtUpdated = dtUpdated;
    }

    public String getObject_title() {
        return objectTitle;
    }

    public void setObject_title(String objectTitle) {
        this.objectTitle = objectTitle;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public int getParent_user_id() {
        return parentUserId;
    }

    public void setParent_user_id(int parentUserId) {
        this.parentUserId = parentUserId;
    }

    public String getParent_user_nickname() {
        return parentUserNickname;
    }

    public void setParent_user_nickname(String parentUserNickname) {
        this.parentUserNickname = parentUserNickname;
    }

    /**
     * Not filled from server data by parse; it is set locally, and parse always leaves it at 2.
     */
    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }
}

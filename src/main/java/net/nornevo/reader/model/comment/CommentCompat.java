/*
 * Serializable wrapper that tags a Comment with a CommentType. Two types are section headers whose
 * titles are Chinese display text for hot comments and latest comments; Item marks an entry that
 * carries an actual comment.
 */
package net.nornevo.reader.model.comment;

import java.io.Serializable;

public class CommentCompat implements Serializable {
    private static final long serialVersionUID = 7366505126182217506L;

    /**
     * getTitle returns the display text each constant was built with; for Item it is "item".
     */
    public enum CommentType {
        TypeNameHot("热门评论"), TypeNameUpdate("最新评论"), Item("item");
        private String title;

        private CommentType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

    }

    /**
     * For header entries the comment may be left unset; only the type is needed to show the title.
     */
    private CommentType commentType;
    private Comment comment;

    /**
     * @return the commentType
     */
    public CommentType getCommentType() {
        return commentType;
    }

    /**
     * @param commentType
     *            the commentType to set
     */
    public void setCommentType(CommentType commentType) {
        this.commentType = commentType;
    }

    /**
     * @return the comment
     */
    public Comment getComment() {
        return comment;
    }

    /**
     * @param comment
     *            the comment to set
     */
    public void setComment(Comment comment) {
        this.comment = comment;
    }

}

package net.nornevo.reader.api.result;

import java.util.List;

import net.nornevo.reader.model.comment.Comment;

/**
 * A page of comments: total count, next and previous page urls, and the comments.
 */
public class CommentsListResult {

	private int count;
	private String next;
	private String previous;
	private List<Comment> results;

	public int getCount() {
		return count;
	}

	public String getNext() {
		return next;
	}

	public String getPrevious() {
		return previous;
	}

	public List<Comment> getResults() {
		return results;
	}
}

package net.nornevo.reader.api.result;

/**
 * The user's vote on a comment (object_id): voting > 0 when it is liked.
 */
public class Like {

	private int object_id;
	private int voting;

	public int getObject_id() {
		return object_id;
	}

	public int getVoting() {
		return voting;
	}
}

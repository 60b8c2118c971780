package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** One episode (child) of an animation. */
public class Child implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int sid;

	public int getId() {
		return id;
	}

	public int getSid() {
		return sid;
	}
}

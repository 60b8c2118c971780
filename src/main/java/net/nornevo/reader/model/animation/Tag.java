package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** A tag of an animation. */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tag;

	public String getTag() {
		return tag;
	}
}

package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** A site an animation is played from, with its latest episode number. */
public class Source implements Serializable {

	private static final long serialVersionUID = 1L;

	private int latest;

	public int getLatest() {
		return latest;
	}
}

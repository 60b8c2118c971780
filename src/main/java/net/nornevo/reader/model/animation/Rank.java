package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** A rating of an animation. */
public class Rank implements Serializable {

	private static final long serialVersionUID = 1L;

	private float rank;

	public float getRank() {
		return rank;
	}
}

package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** A person on an animation's staff; the natural order is by name. */
public class Staff implements Serializable, Comparable<Staff> {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(Staff another) {
		return String.valueOf(name).compareTo(String.valueOf(another.name));
	}
}

package net.nornevo.reader.api.result;

import java.io.Serializable;

/**
 * An animation in the week schedule: id, title, cover and latest episode number.
 */
public class AnimationWeeklyResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String cover;
	private int sid;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCover() {
		return cover;
	}

	public int getSid() {
		return sid;
	}
}

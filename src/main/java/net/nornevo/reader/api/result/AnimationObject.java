/*
 * A read-only view, through getters, of the animation that a rank-billboard entry points at: id,
 * title, covers, latest episode and update time.
 */
package net.nornevo.reader.api.result;

import java.io.Serializable;
import java.util.List;

/**
 * The animation an entry of a rank billboard points at.
 */
public class AnimationObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	/**
	 * Holds several cover strings, where AnimationWeeklyResult has only one.
	 */
	private List<String> cover;
	private int latest;
	private String dt_updated;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public List<String> getCover() {
		return cover;
	}

	public int getLatest() {
		return latest;
	}

	public String getDt_updated() {
		return dt_updated;
	}
}

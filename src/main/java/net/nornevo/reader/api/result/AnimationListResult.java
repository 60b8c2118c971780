package net.nornevo.reader.api.result;

import java.io.Serializable;
import java.util.List;

import net.nornevo.reader.model.animation.Animation;

/**
 * A page of animations: the animations, their total count and the next page.
 */
public class AnimationListResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;
	private String next;
	private List<Animation> results;

	public int getCount() {
		return count;
	}

	public String getNext() {
		return next;
	}

	public List<Animation> getResults() {
		return results;
	}

	public void setResults(List<Animation> results) {
		this.results = results;
	}
}

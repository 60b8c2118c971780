package net.nornevo.reader.api.result;

import java.util.List;

import net.nornevo.reader.api.result.object.CommendAnimation;

/**
 * The recommended animations shown as banners.
 */
public class CommendAnimationResult {

	private List<CommendAnimation> results;

	public List<CommendAnimation> getResults() {
		return results;
	}
}

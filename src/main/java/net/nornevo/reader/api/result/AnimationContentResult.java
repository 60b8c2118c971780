package net.nornevo.reader.api.result;

import java.util.List;

import net.nornevo.reader.model.animation.Content;

/**
 * The contents (play sources) of an animation child.
 */
public class AnimationContentResult {

	private List<Content> results;

	public List<Content> getResults() {
		return results;
	}
}

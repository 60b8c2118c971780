package net.nornevo.reader.api.result;

import java.io.Serializable;

/**
 * An entry of an animation rank billboard: its text and the animation.
 */
public class AnimationOpusrank implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private AnimationObject object;

	public String getContent() {
		return content;
	}

	public AnimationObject getObject() {
		return object;
	}
}

package net.nornevo.reader.api.result;

import java.io.Serializable;

/**
 * An image of an animation rank billboard.
 */
public class AnimationOpusrankImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private ImageResult image;

	public ImageResult getImage() {
		return image;
	}
}

package net.nornevo.reader.model.animation;

import java.io.Serializable;

/**
 * An image of an animation (type "COVER" and others). The natural order puts the widest first.
 */
public class Image implements Serializable, Comparable<Image> {

	private static final long serialVersionUID = 1L;

	private String type;
	private String url;
	private int width;
	private int height;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int compareTo(Image another) {
		return another.width - width;
	}
}

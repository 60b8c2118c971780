/*
 * A serializable image reference holding a url with its width and height, all read through
 * getters.
 */
package net.nornevo.reader.api.result;

import java.io.Serializable;

/**
 * An image with its size.
 */
public class ImageResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private int width;
	private int height;

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

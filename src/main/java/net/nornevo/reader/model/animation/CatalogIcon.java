package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** An icon of a category, in one size. */
public class CatalogIcon implements Serializable {

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;
	private String url;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}
}

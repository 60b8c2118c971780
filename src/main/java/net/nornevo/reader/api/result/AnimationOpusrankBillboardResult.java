/*
 * A rank billboard as one serializable object holding its title, images and entries; only the
 * entries can be replaced, through setItems.
 */
package net.nornevo.reader.api.result;

import java.io.Serializable;
import java.util.List;

/**
 * An animation rank billboard: title, images and entries.
 */
public class AnimationOpusrankBillboardResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private List<AnimationOpusrankImage> images;
	private List<AnimationOpusrank> items;

	public String getTitle() {
		return title;
	}

	public List<AnimationOpusrankImage> getImages() {
		return images;
	}

	public List<AnimationOpusrank> getItems() {
		return items;
	}

	/**
	 * This is the only setter here, so title and images can only be read.
	 */
	public void setItems(List<AnimationOpusrank> items) {
		this.items = items;
	}
}

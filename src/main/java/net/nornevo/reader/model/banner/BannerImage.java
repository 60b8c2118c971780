/*
 * Serializable holder for one banner image's metadata: its id, image set, title, pixel dimensions,
 * size, URL and created/updated timestamps, each stored as given with no checks. Accessors for
 * multi-word fields carry underscores (getImage_set, setDt_created), so anything that finds bean
 * properties by accessor name sees image_set, image_url, dt_created and dt_updated rather than the
 * camelCase field names.
 */
package net.nornevo.reader.model.banner;

import java.io.Serializable;

public class BannerImage implements Serializable {
	/**
	 * Fixed so that serialized instances still read back after edits; changing it makes earlier
	 * serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = 4594892386358274847L;
	private String id;
	private String imageSet;
	private String title;
	private int height;
	private int width;
	private int size;
	private String imageUrl;
	/**
	 * Both timestamps are kept as raw strings and never parsed here.
	 */
	private String dtCreated;
	private String dtUpdated;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImage_set() {
		return imageSet;
	}
	public void setImage_set(String imageSet) {
		this.imageSet = imageSet;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getImage_url() {
		return imageUrl;
	}
	public void setImage_url(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getDt_created() {
		return dtCreated;
	}
	public void setDt_created(String dtCreated) {
		this.dtCreated = dtCreated;
	}
	public String getDt_updated() {
		return dtUpdated;
	}
	public void setDt_updated(String dtUpdated) {
		this.dtUpdated = dtUpdated;
	}
	@Override
	public String toString() {
		// Labels use the same underscore names as the accessors, not the field names.
		return "BannerImage [id=" + id + ", image_set=" + imageSet + ", title="
				+ title + ", height=" + height + ", width=" + width + ", size="
				+ size + ", image_url=" + imageUrl + ", dt_created="
				+ dtCreated + ", dt_updated=" + dtUpdated + "]";
	}
	
	
}

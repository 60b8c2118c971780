/*
 * Serializable holder for a banner's target: an id, a title, a URL and two resource counts. Each
 * field is read and written only through a plain getter and setter, with no checks or derived
 * values.
 */
package net.nornevo.reader.api.result.object;

import java.io.Serializable;

public class AnimationBannerObject implements Serializable{

	private static final long serialVersionUID = 8786653398169205677L;

	private String meta_id;
	private String title;
	/**
	 * Both counts are plain ints that stay 0 until set, and nothing here keeps them non-negative
	 * or relates one count to the other.
	 */
	private int unauthorized_resource_count;
	private int authorized_resource_count;
	private String url;

	public String getMeta_id() {
		return meta_id;
	}

	public void setMeta_id(String meta_id) {
		this.meta_id = meta_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUnauthorized_resource_count() {
		return unauthorized_resource_count;
	}

	public void setUnauthorized_resource_count(int unauthorized_resource_count) {
		this.unauthorized_resource_count = unauthorized_resource_count;
	}

	public int getAuthorized_resource_count() {
		return authorized_resource_count;
	}

	public void setAuthorized_resource_count(int authorized_resource_count) {
		this.authorized_resource_count = authorized_resource_count;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}

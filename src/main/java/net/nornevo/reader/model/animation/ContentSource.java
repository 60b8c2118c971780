/*
 * Holds a source site's name and url as plain settable strings; Content keeps one of these as its
 * source.
 */
package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** The site a content is served from. */
public class ContentSource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

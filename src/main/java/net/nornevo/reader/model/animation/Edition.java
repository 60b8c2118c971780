/*
 * Wraps one edition string in its own object, which Content holds as its edition field.
 */
package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** The edition (quality) of a content. */
public class Edition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String edition;

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}
}

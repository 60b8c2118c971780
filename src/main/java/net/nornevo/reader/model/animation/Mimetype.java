package net.nornevo.reader.model.animation;

import java.io.Serializable;

/** The mime type of a content ("html/text" for a web player page). */
public class Mimetype implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mimetype;

	public String getMimetype() {
		return mimetype;
	}

}

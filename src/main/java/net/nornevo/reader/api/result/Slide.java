package net.nornevo.reader.api.result;

/**
 * One page of an episode's slide list: its id and its url relative to the prefix.
 */
public class Slide {

	private int sid;
	private String slide_url;

	public int getSid() {
		return sid;
	}

	public String getSlide_url() {
		return slide_url;
	}
}

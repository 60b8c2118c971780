package net.nornevo.reader.api.result;

import java.util.List;
import java.util.Map;

/**
 * The pages of an episode: url prefix, request headers for the images, the slides and the page count.
 */
public class SlideInfo {

	private String prefix;
	private Map<String, String> headers;
	private List<Slide> slides;
	private int page_count;

	public String getPrefix() {
		return prefix;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public List<Slide> getSlides() {
		return slides;
	}

	public int getPage_count() {
		return page_count;
	}
}

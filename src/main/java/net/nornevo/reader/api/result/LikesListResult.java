package net.nornevo.reader.api.result;

import java.util.List;

import net.nornevo.reader.ComicKongApp;

/**
 * The user's votes on the comments of a comic.
 */
public class LikesListResult {

	private List<Like> results;

	public List<Like> getResults() {
		return results;
	}

	/**
	 * Parses the votes list; null when the text is not such a list.
	 */
	public static LikesListResult parse(String json) {
		LikesListResult result = null;
		try {
			result = ComicKongApp.getInstance().getObjectMapper().readValue(json, LikesListResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

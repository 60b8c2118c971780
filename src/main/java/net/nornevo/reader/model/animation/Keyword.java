package net.nornevo.reader.model.animation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A search keyword of an animation. */
public class Keyword implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	/**
	 * The names of the keywords, in order; null for a null list.
	 */
	public static List<String> getKeywordNames(List<Keyword> keywords) {
		if (keywords == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (Keyword keyword : keywords) {
			if (keyword != null) {
				names.add(keyword.getName());
			}
		}
		return names;
	}
}

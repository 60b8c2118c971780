/*
 * Holds the animation category list, which callers can both read and replace through setResults.
 */
package net.nornevo.reader.api.result;

import java.util.List;

import net.nornevo.reader.model.animation.Category;

/**
 * The animation categories.
 */
public class CategoryListResult {

	private List<Category> results;

	public List<Category> getResults() {
		return results;
	}

	public void setResults(List<Category> results) {
		this.results = results;
	}
}

package net.nornevo.reader.main.navigations;

/**
 * Load state of one home section (hot, latest, ranks, categories).
 */
public enum LoadResult {
    start, finished, error
}

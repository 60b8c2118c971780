package net.nornevo.reader.model;

import java.util.List;

/**
 * The pages of an episode opened in the viewer.
 */
public class EpisodeData {
    public List<String> pages;
}

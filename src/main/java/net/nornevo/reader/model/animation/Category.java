package net.nornevo.reader.model.animation;

import java.io.Serializable;
import java.util.List;

/** An animation category: its name, sort ids, icons and number of animations. */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int[] sid;
	private int animation_count;
	private List<CatalogIcon> icons;

	public String getName() {
		return name;
	}

	public int[] getSid() {
		return sid;
	}

	public int getAnimation_count() {
		return animation_count;
	}

	public List<CatalogIcon> getIcons() {
		return icons;
	}
}

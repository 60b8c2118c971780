package net.nornevo.reader.api.result;

import java.util.List;

import net.nornevo.reader.model.banner.BannerImage;

/**
 * The images of a banner image set.
 */
public class BannerImageListResult {

	private List<BannerImage> imageset;

	public List<BannerImage> getImageset() {
		return imageset;
	}
}

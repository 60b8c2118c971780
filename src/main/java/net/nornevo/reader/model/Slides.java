/*
 * Holds one slide record for a comic, resource and episode, with its slide data kept as a raw JSON
 * string.
 */
package net.nornevo.reader.model;

/**
 * 幻灯片
 */
public class Slides {
	/**
	 * 漫画ID
	 */
	public String comicID;
	/**
	 * 资源ID
	 */
	public int resID;
	/**
	 * 集数ID
	 */
	public int episodeID;
	/**
	 * 幻灯片信息
	 */
	public String slidesJson;
	
	@Override
	public String toString() {
		return "Slides [comicID=" + comicID + ", resID=" + resID
				+ ", episodeID=" + episodeID + ", slidesJson=" + slidesJson
				+ "]";
	}
}

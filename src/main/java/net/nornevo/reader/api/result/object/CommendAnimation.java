/*
 * Serializable record for one recommended banner that can carry a nested AnimationBannerObject.
 * Its natural order is ascending seq, so a list of banners sorts into display order. Fields change
 * only through setters, and toString prints all eleven instance fields, using the nested object's
 * own toString.
 */
package net.nornevo.reader.api.result.object;

import java.io.Serializable;

/**
 * 推荐部分动漫实体类
 */
public class CommendAnimation implements Serializable,Comparable{

	public CommendAnimation() {
	}
	
	
	private static final long serialVersionUID = -1153640327501945127L;
	private long id;	//推荐banner id 
	private String title;	//banner title
	private String desc;	//banner desc
	private String image_url;	//banner picture URL
	private int seq;	//顺序
	private boolean is_master;	//是否显示在主界面
	/**
	 * Both timestamps are kept as unparsed strings.
	 */
	private String dt_created;	//记录创建时间
	private String dt_updated;	//记录更新时间
	private String banner_type;	//banner 类型
	/**
	 * Stays null until setObjects is called, and toString then prints "objects=null".
	 */
	private AnimationBannerObject objects;
	private int image_set_id;
	
	
	
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getImage_url() {
		return image_url;
	}
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public boolean getIs_master() {
		return is_master;
	}
	public void setIs_master(boolean is_master) {
		this.is_master = is_master;
	}
	public String getDt_created() {
		return dt_created;
	}
	public void setDt_created(String dt_created) {
		this.dt_created = dt_created;
	}
	public String getDt_updated() {
		return dt_updated;
	}
	public void setDt_updated(String dt_updated) {
		this.dt_updated = dt_updated;
	}
	public String getBanner_type() {
		return banner_type;
	}
	public void setBanner_type(String banner_type) {
		this.banner_type = banner_type;
	}
	
	public AnimationBannerObject getObjects() {
		return objects;
	}
	public void setObjects(AnimationBannerObject objects) {
		this.objects = objects;
	}
	
	public int getImage_set_id() {
		return image_set_id;
	}
	public void setImage_set_id(int image_set_id) {
		this.image_set_id = image_set_id;
	}

	@Override
	public String toString() {
		return "CommendAnimation [id=" + id + ", title=" + title + ", desc="
				+ desc + ", image_url=" + image_url + ", seq=" + seq
				+ ", is_master=" + is_master + ", dt_created=" + dt_created
				+ ", dt_updated=" + dt_updated + ", banner_type=" + banner_type
				+ ", objects=" + objects
				+ ", image_set_id=" + image_set_id + "]";
	}


	/**
	 * This is a raw Comparable, so the argument is cast and anything that is not a
	 * CommendAnimation throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareSeq((CommendAnimation) another);
	}

	/**
	 * Returns this.seq minus the other seq, so seq 2 against seq 5 gives -3 and sorts this one
	 * first. A null other counts as seq -1, so seq 0 against null gives 1. The int subtraction
	 * wraps when the two seq values are further apart than the int range.
	 */
	public int compareSeq(CommendAnimation another) {
		return this.seq - (another == null ? -1 : another.getSeq());
	}

}

/*
 * Holds one sync entry for a comic: its name, id, cover, a sync kind and status, and the time of
 * sync; the nested enum maps each kind to a string code.
 */
package net.nornevo.reader.model;

import org.joda.time.DateTime;

/**
 * 用户同步
 */
public class UserSyn {
	/**
	 * 漫画名称
	 */
	public String comicName;
	/**
	 * 漫画ID
	 */
	public String comicId;
	/**
	 * 同步类型
	 */
	public SynType synType;
	/**
	 * 同步状态
	 */
	public int synStatus;
	/**
	 * 同步时间
	 */
	public DateTime synTime;
	public String comicCover;
	
	/**
	 * 同步类型
	 */
	public enum SynType {
		/**
		 * 历史
		 */
		History("1"),
		/**
		 * 收藏
		 */
		Favorite("2");
		/**
		 * History carries "1" and Favorite "2"; getType returns that code.
		 */
		String type;
		SynType(String type) {
			this.type = type;
		}
		public String getType() {
			return type;
		}
	}
}

package net.nornevo.reader.model;

/**
 * 搜索历史
 */
public class SearchHistory {
	/**
	 * 搜索类型
	 */
	public int searchType;
	/**
	 * 关键字
	 */
	public String keyword;
	/**
	 * 搜索时间
	 */
	public String searchTime;
	
}

package net.nornevo.reader.model;

/**
 * 在线搜索结果
 */
public class SearchResult {
	/**
	 * ID
	 */
	public int id;
	/**
	 * 标题
	 */
	public String title;
	/**
	 * 作者
	 */
	public String author;
	/**
	 * 描述
	 */
	public String description;
	/**
	 * 封面
	 */
	public String cover;
	
}

/*
 * Holds one source of a comic: site details, a resource URL and id and the latest episode name,
 * built from JSON by fromJson and matched against one fixed site by isYichaSite.
 */
package net.nornevo.reader.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 资源信息
 */
public class Resource implements Serializable {
	
	private static final long serialVersionUID = 2991451569025381118L;
	/**
	 * 漫画ID
	 */
	public String comicId;
	/**
	 * 漫画名称
	 */
	public String comicName;
	/**
	 * 站点名称
	 */
	public String siteName;
	/**
	 * 站点ID
	 */
	public int siteId;
	/**
	 * 站点链接
	 */
	public String siteUrl;
	/**
	 * 是否启用crawler
	 */
	public int crawlerEnabled;
	/**
	 * 是否启用网页
	 */
	public int webviewEnabled;
	/**
	 * 资源规则URL
	 */
	public String resourceUrl;
	/**
	 * 资源ID
	 */
	public int resourceId;
	/**
	 * 最新集名称
	 */
	public String maxEpisodeName;
	/**
	 * JSON格式数据处理
	 */
	public static Resource fromJson(JSONObject json) {	
		Resource result = new Resource();
		
		JSONObject site = json.optJSONObject("site");
		// Without a site object the site fields keep their defaults of 0 and null; missing keys
		// inside it give 0 or an empty string.
		if( site != null ){
			result.siteId = site.optInt("site_id");
			result.crawlerEnabled = site.optInt("crawler_enabled");
			result.siteName = site.optString("site_name");
			result.webviewEnabled = site.optInt("webview_enabled");
			result.siteUrl = site.optString("site_url");
		}
		result.resourceUrl = json.optString("resource_url");
		result.resourceId = json.optInt("resource_id");
		result.maxEpisodeName = json.optString("max_episode_name");
		return result;
	}
	
	/**
	 * 是否是易查资源
	 */
	public boolean isYichaSite(){
		// True if any one of three checks holds: site id 23, or the site name or URL equal to its
		// fixed text.
		return ( ( 23 == this.siteId || "\u6613\u67e5\u6f2b\u753b".equals(this.siteName) || "http://manhua.yicha.cn/manhua/".equals(this.siteUrl)));
	}

}

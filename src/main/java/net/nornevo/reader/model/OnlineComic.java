/*
 * Extends Comic with online listing fields, chiefly a rating, cover, score and Resource list.
 * fromJson builds one from a JSON object and stamps each parsed resource with the comic's id and
 * name; the copy constructor takes only base Comic fields. Sorting orders by the parsed timestamp,
 * newest first, with missing or unreadable ones last.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.model.Comparable.TimeStampComp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 在线漫画
 */
public class OnlineComic extends Comic implements Serializable , Cloneable {
	
	private static final long serialVersionUID = 1286907778157283220L;
	
	/**
	 * 分级
	 */
	public int rating;
	/**
	 * 封面
	 */
	public String cover;
	/**
	 * 状态
	 */
	@Deprecated
	public int status;
	/**
	 * 最后更新日期	
	 */
	@Deprecated
	public String lastUpdateDate;
	/**
	 * 分数
	 */
	public float score;
	
	@Deprecated
	public String remark;
	@Deprecated
	public String updateTime;
	
	/**
	 * 未授权资源数量
	 */
	public int unauthorizedResourceCount = -1;
	/**
	 * 资源列表
	 */
	public List<Resource> resources = new ArrayList<Resource>();;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	/**
	 * JSON格式数据解析
	 */
	public static OnlineComic fromJson(JSONObject json) {
		OnlineComic result = new OnlineComic();
		// Each fallback is the value a fresh instance already holds, so a missing key keeps that
		// default; unauthorizedResourceCount, for one, stays at -1.
		result.author = json.optString("comic_author" , result.author);
		result.cover = json.optString("comic_cover" , result.cover);
		result.comicId = json.optString("comic_id" , result.comicId);
		result.name = json.optString("comic_name" , result.name);
		// These two keys take no fallback: a missing key yields an empty string and 0.
		result.lastUpdateDate = json.optString("last_update_date");
		result.rating = json.optInt("rating" , result.rating);
		result.status = json.optInt("status");
		result.description = json.optString("description" , result.description);
		if(!TextUtils.isEmpty(result.description)){
			// The entity is removed outright, so "a&nbsp;b" becomes "ab".
			result.description = result.description.replace("&nbsp;", "");
		}
		result.unauthorizedResourceCount = json.optInt("unauthorized_resource_count" , result.unauthorizedResourceCount);
		try {
		// A missing key gives an empty string, which throws NumberFormatException here; it is
		// swallowed and score stays 0.
		result.score = Float.valueOf(json.optString("comic_score"));
		}catch (NumberFormatException e) {}
	
		JSONArray resources = json.optJSONArray("resources");
		if( resources != null && resources.length() > 0){
			result.resources.clear();
			final int resourcesNum = resources.length();
			for( int i = 0; i < resourcesNum; i++ ){
				JSONObject item = resources.optJSONObject(i);
				Resource resource = Resource.fromJson(item);
				// Each resource gets the comic's id and name, which Resource.fromJson does not
				// read.
				resource.comicId = result.comicId;
				resource.comicName = result.name;
				result.resources.add(resource);
			}
		}
		return result;
	}
	
	public OnlineComic() {}
	
	/**
	 * 复制构造函数
	 */
	public OnlineComic(Comic comic){
		// Only the base Comic fields come over; rating, cover, score and resources keep their
		// defaults, with unauthorizedResourceCount at -1.
		this.comicId = comic.comicId;
		this.name = comic.name;
		this.author = comic.author;
		this.description = comic.description;
		this.coverPath = comic.coverPath;
		this.source = comic.source;
		this.sourceType = comic.sourceType;
		this.timestamp = comic.timestamp;
	}

	public OnlineComic copy(){
	    OnlineComic item = null;
	    try{
	      item = (OnlineComic) super.clone();
	    }catch(CloneNotSupportedException e){
	      e.printStackTrace();
	      // Falls back to returning this same instance, so the caller then holds an alias rather
	      // than a separate object.
	      item = this;
	    }
	    return item;
	}

	@Override
	public int compareTimestamp(TimeStampComp comp) {
		// A null comparand gives -1; a missing or unparsable own timestamp gives 1 (0 if the
		// other's is missing too), and a missing or unparsable other timestamp gives -1.
		int result = -1;
		if(comp != null){
			DateTime dateTime1 = getDateTime();
			DateTime dateTime2 = comp.getDateTime();
			if(dateTime1 == null){
				result = dateTime2 == null ? 0 : 1;
			}else if(dateTime2 == null){
				result = -1;
			}else if(dateTime1.isEqual(dateTime2)){
				result = 0;
			}else{
				// Later dates compare as smaller: with this newer than comp the result is -1, so
				// sorting puts the newest first.
				result = dateTime1.isAfter(dateTime2) ? -1 : 1;
			}
		}
		return result;
	}

	@Override
	public DateTime getDateTime() {
		DateTime result = null;
		if(!TextUtils.isEmpty(timestamp)){
			try{
				// The text must match year-month-day hour:minute:second in 24-hour form; anything
				// else, like an empty timestamp, gives null.
				result = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(timestamp);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public int compareTo(TimeStampComp another) {
		return compareTimestamp(another);
	}
}

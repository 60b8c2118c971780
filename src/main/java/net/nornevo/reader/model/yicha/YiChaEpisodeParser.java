/*
 * Parses a JSON object string whose data member describes one comic and its chapter lists into a
 * YiChaEpisodeBean, delivered through a listener. The top-level object is parsed first; its data
 * object then supplies the scalar fields and two arrays, chapters and fchapters, each turned into
 * a list of YiChaEpisodeItemBean. Each failure path calls onParseError once and returns, otherwise
 * onParseSuccess is called once with the filled bean.
 */
package net.nornevo.reader.model.yicha;

import java.util.ArrayList;

import net.nornevo.reader.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YiChaEpisodeParser {
	/**
	 * Receives exactly one of its two calls for each parseEpisodes call.
	 */
	public static interface YiChaEpisodeParserListener {
		public void onParseSuccess(YiChaEpisodeBean bean);

		public void onParseError(String message);
	}

	/**
	 * Key of the nested object; every other key below is looked up inside it, not at the top
	 * level.
	 */
	public static final String KEY_DATA = "data";
	public static final String KEY_CARTOON_ID = "cartoonId";
	public static final String KEY_CARTOON_NAME = "cartoonName";
	public static final String KEY_CARTOON_AUTHOR = "cartoonAuthor";
	public static final String KEY_CARTOON_CATE = "cartoonCate";
	public static final String KEY_CARTOON_AREA = "cartoonArea";
	public static final String KEY_CARTOON_STATE = "cartoonState";
	public static final String KEY_CARTOON_POPULAR = "cartoonPopular";
	public static final String KEY_CARTOON_UPDATE_TIME = "cartoonUpdateTime";
	public static final String KEY_CARTOON_COVER_IMG = "cartoonCoverImg";
	public static final String KEY_CARTOON_NOW_CHAP_NUM = "cartoonNowChapNum";
	public static final String KEY_CARTOON_NOW_FCHAP_NUM = "cartoonNowFchapNum";
	public static final String KEY_NEWEST_CHAP_NAME = "newestChapName";
	public static final String KEY_CARTOON_STAR = "cartoonStar";
	public static final String KEY_CARTOON_DESC = "cartoonDesc";
	public static final String KEY_HAS_CR = "hascr";
	public static final String KEY_CARTOON_LOCAL = "cartoonLocal";
	public static final String KEY_UPDATE_TIME = "updateTime";
	public static final String KEY_CLIENT_LOCAL = "clientLocal";
	public static final String KEY_CLIENT_VER = "clientVer";
	public static final String KEY_ACCESS_KEY = "key";
	
	/**
	 * Arrays of chapter entries inside the data object, each entry using the one-letter keys
	 * below.
	 */
	public static final String KEY_CHAPTERS="chapters";
	public static final String KEY_FCHAPTERS="fchapters";

	
	/**
	 * One-letter keys within each chapter entry, mapped to sourceKey, chapterCode, pageNo and
	 * chapterName.
	 */
	public static final String KEY_CHAPTER_SOURCE="s";
	public static final String KEY_CHAPTER_CODE="c";
	public static final String KEY_CHAPTER_PAGE="p";
	public static final String KEY_CHAPTER_NAME="n";
	/**
	 * Runs on the caller's thread; the listener must be non-null because every path calls it.
	 */
	public static void parseEpisodes(String jsonString,
			YiChaEpisodeParserListener listener) {
		if (AppUtils.isNullOrNotAvailable(jsonString)) {
			listener.onParseError("数据为空");
			return;
		}

		JSONObject dataObject = null;
		try {
			// Input that is not a JSON object, including a bare array, throws here and is reported
			// as a format error.
			dataObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onParseError("服务器数据格式有误");
			return;
		}
		// A valid object with no data member, or with data that is not an object, is reported the
		// same way as empty input.
		JSONObject bookDetailObject = dataObject.optJSONObject(KEY_DATA);
		if (bookDetailObject == null) {
			listener.onParseError("数据为空");
			return;
		}

		YiChaEpisodeBean episodeBean = new YiChaEpisodeBean();
		// optString gives an empty string for missing keys and the string form of numbers, so
		// these fields are text whatever the JSON type.
		episodeBean.cartoonId = bookDetailObject.optString(KEY_CARTOON_ID);
		episodeBean.cartoonName = bookDetailObject.optString(KEY_CARTOON_NAME);
		episodeBean.cartoonAuthor = bookDetailObject
				.optString(KEY_CARTOON_AUTHOR);
		episodeBean.cartoonCate = bookDetailObject.optString(KEY_CARTOON_CATE);
		episodeBean.cartoonArea = bookDetailObject.optString(KEY_CARTOON_AREA);
		episodeBean.cartoonState = bookDetailObject
				.optString(KEY_CARTOON_STATE);
		episodeBean.cartoonPopular = bookDetailObject
				.optString(KEY_CARTOON_POPULAR);
		episodeBean.cartoonUpdateTime = bookDetailObject
				.optString(KEY_CARTOON_UPDATE_TIME);
		episodeBean.cartoonCoverImg = bookDetailObject
				.optString(KEY_CARTOON_COVER_IMG);
		episodeBean.cartoonNowChapNum = bookDetailObject
				.optString(KEY_CARTOON_NOW_CHAP_NUM);
		episodeBean.cartoonNowFchapNum = bookDetailObject
				.optString(KEY_CARTOON_NOW_FCHAP_NUM);
		episodeBean.newestChapName = bookDetailObject
				.optString(KEY_NEWEST_CHAP_NAME);
		episodeBean.cartoonStar = bookDetailObject.optString(KEY_CARTOON_STAR);
		episodeBean.cartoonDesc = bookDetailObject.optString(KEY_CARTOON_DESC);
		// hascr is the only integer field; it becomes 0 when missing or not numeric.
		episodeBean.hascr = bookDetailObject.optInt(KEY_HAS_CR);
		episodeBean.cartoonLocal = bookDetailObject
				.optString(KEY_CARTOON_LOCAL);
		episodeBean.updateTime = bookDetailObject.optString(KEY_UPDATE_TIME);
		episodeBean.clientLocal = bookDetailObject.optString(KEY_CLIENT_LOCAL);
		episodeBean.clientVer = bookDetailObject.optString(KEY_CLIENT_VER);
		episodeBean.key = bookDetailObject.optString(KEY_ACCESS_KEY);
		
		// A missing or non-array chapters key leaves episodeBean.chapters unassigned, while an
		// empty array gives an empty list, so callers can tell the two apart.
		JSONArray chapters=bookDetailObject.optJSONArray(KEY_CHAPTERS);
		if(chapters!=null){
			episodeBean.chapters=new ArrayList<YiChaEpisodeItemBean>();
			for(int i=0;i<chapters.length();i++){
				JSONObject chapter=chapters.optJSONObject(i);
				// Entries that are not objects are skipped, so the list can be shorter than the
				// JSON array.
				if(chapter!=null){
					YiChaEpisodeItemBean bean=new YiChaEpisodeItemBean();
					bean.sourceKey=chapter.optString(KEY_CHAPTER_SOURCE);
					bean.chapterCode=chapter.optString(KEY_CHAPTER_CODE);
					bean.pageNo=chapter.optString(KEY_CHAPTER_PAGE);
					bean.chapterName=chapter.optString(KEY_CHAPTER_NAME);
					episodeBean.chapters.add(bean);
				}
			}
		}
		
		// Same handling and entry keys as chapters, filling the separate fchapters list.
		JSONArray fchapters=bookDetailObject.optJSONArray(KEY_FCHAPTERS);
		if(fchapters!=null){
			episodeBean.fchapters=new ArrayList<YiChaEpisodeItemBean>();
			for(int i=0;i<fchapters.length();i++){
				JSONObject chapter=fchapters.optJSONObject(i);
				if(chapter!=null){
					YiChaEpisodeItemBean bean=new YiChaEpisodeItemBean();
					bean.sourceKey=chapter.optString(KEY_CHAPTER_SOURCE);
					bean.chapterCode=chapter.optString(KEY_CHAPTER_CODE);
					bean.pageNo=chapter.optString(KEY_CHAPTER_PAGE);
					bean.chapterName=chapter.optString(KEY_CHAPTER_NAME);
					episodeBean.fchapters.add(bean);
				}
			}
		}

		// Called even when both chapter arrays are absent; only the checks above report errors.
		listener.onParseSuccess(episodeBean);

	}
}

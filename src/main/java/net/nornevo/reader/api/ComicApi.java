/*
 * Builds request URLs for the comic, animation, recommendation and ad endpoints from ApiConfig's
 * scheme, host and path settings, and sends them through the app-wide Volley request queue. Most
 * load methods assemble a path, append ApiConfig.commonParams() and extra query parameters, then
 * call loadUrl, which goes through loadUrlCached to requestString at default priority.
 * Search-style methods call requestString directly with immediate priority and a tag. The
 * get...Url methods return the same kind of URL without sending it. Results come back as response
 * text through StringCallback or as a parsed object through JsonCallback; for ads, loadAds reports
 * the cached list through AdCallback and also refreshes that cache and downloads ad files on a
 * background thread.
 */
package net.nornevo.reader.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.main.base.RefreshableListFragment;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Control2;
import net.nornevo.reader.model.ad.PayloadItem2;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DownloadRunnable;
import net.nornevo.reader.utils.ErrorMessages;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the only static field is a final constant, so there is no shared
 * mutable state; each call builds its own StringBuilder and calls do not affect one another.
 */
public class ComicApi {
    public static final String AGREEMENT_URL = "http://www.comicreader.example/agreement.html";

    /**
     * Receives either the raw response body of a string request or, on failure, the text made by
     * describeError. requestString calls at most one of the two per request, and neither when the
     * URL is empty.
     */
    public interface StringCallback  {
        void onSuccess(String json);
        void onError(String message);
    }

    /**
     * Used by loadDetailJson: onJson receives the body already parsed as a JSONObject. onText
     * receives describeError's text for a network failure or for a body that Volley cannot parse
     * as a JSON object.
     */
    public interface JsonCallback {
        void onJson(JSONObject json);
        void onText(String message);
    }

    /**
     * loadAds reports only what it finds in its cache: onAdsLoaded gets a non-empty list, and
     * onEmpty covers a null list, an empty list or a parse error.
     */
    public interface AdCallback {
        void onEmpty();
        void onAdsLoaded(List<AdItem2> adItems);
    }

    /**
     * The id is appended as is, without URL encoding, so it must already be valid in a path.
     * getBaseUrlBuilder has no trailing slash, hence the leading one here.
     */
    public static void loadRecommendOfDetail(String id, final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        sb.append("/recommend/comic/") .append(id)
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        Logger2.e("Morgan", "URL = " + url);
        final String desc = "RecommendOfDetail url";
        loadUrl(url, callback, desc);
    }

    /**
     * Uses the API host root rather than comicApiPath, so the URL is scheme + apiHost + "/banner"
     * followed by the common parameters.
     */
    public static void loadStoreBanner(final StringCallback callback){
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.apiHost)
                .append("/")
                .append("banner")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        final String desc = "StoreBanner url";
        loadUrl(url, callback, desc);
    }

    /**
     * Fetches page 0 with ten items from the '最近更新' (recent updates) category. The label is UTF-8
     * percent-encoded because the path carries non-ASCII text: each of its four characters becomes
     * three %XX escapes, twelve in all.
     */
    public static void loadStoreHot(final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        String cat = null;
        try {
            cat = URLEncoder.encode("最近更新",  "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // page_size is joined with '&', which relies on commonParams() having already opened the
        // query string.
        sb.append("/index/")
                .append("cat/")
                .append(cat)
                .append("/page/").append(0)
                .append(ApiConfig.commonParams())
                .append("&page_size=10");
        String url = sb.toString();
        final String desc = "StoreHot url";
        loadUrl(url, callback, desc);
    }

    /**
     * Same request shape as loadStoreHot, but for the '本周排行' (this week's ranking) category: page
     * 0, ten items.
     */
    public static void loadStoreNew(final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        String cat = null;
        try {
            cat = URLEncoder.encode("本周排行",  "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/index/")
                .append("cat/")
                .append(cat)
                .append("/page/").append(0)
                .append(ApiConfig.commonParams())
                .append("&page_size=10");
        String url = sb.toString();
        final String desc = "StoreNew url";
        loadUrl(url, callback, desc);
    }

    /**
     * Requests the list of comic categories; it takes no paging parameters.
     */
    public static void loadComicsCategories(final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        sb.append("/")
                .append("index/cat/list")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        final String desc = "ComicsCategories url";
        loadUrl(url, callback, desc);
    }

    /**
     * One call runs two phases. First, the cached answer for this ad position is parsed and
     * reported to callback. Then a fresh request is sent whose answer only updates the cache and
     * downloads the ad files. callback is never called from the network path, so new ads appear on
     * the next call.
     */
    public static void loadAds(final String adPosition,final int widthpixelrawsize, final int heightpixelrawsize, final double screenInches, final AdCallback callback){
        // Each ad position has its own cache entry; for example, position "splash" is stored under
        // "ad_splash".
        final String cacheKey = "ad_" + adPosition;
        // defaultValue is written over the entry when a refresh fails, as seen in both onError
        // handlers below.
        final String defaultValue = "";
        // The cache is read before any request is made, so stored ads can be reported without
        // waiting for the network.
        String ad_json = ComicKongApp.getInstance().getString2(cacheKey, (String)null);

        //解析缓存数据
        AdParser2.parse(ad_json, new AdParser2.ADParseListener2() {
            @Override
            public void onLoaded(List<AdItem2> adItems) {
                // A null list and an empty list are both reported as no ads.
                if (adItems == null){
                    callback.onEmpty();
                    return;
                }

                if (adItems.size() == 0){
                    callback.onEmpty();
                    return;
                }
                //加载缓存
                callback.onAdsLoaded(adItems);
            }

            @Override
            public void onError(String message) {
                // A cache entry that cannot be parsed is also reported as no ads rather than as an
                // error.
                callback.onEmpty();
            }
        });

        //开始请求网络
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.apiHost)
                .append("/")
                .append("v8.3/ad_position/")
                .append(adPosition)
                .append("/ads/?")
                .append("platform=android")
                .append("&language=zh-Hans")
                .append("&inch=" + screenInches)
                .append("&pixel=[%22" + widthpixelrawsize + "x" + heightpixelrawsize + "%22,%22" + heightpixelrawsize + "x" + widthpixelrawsize + "%22]")
                .append("&format=json");

        // The path uses a fixed v8.3/ad_position segment on apiHost instead of comicApiPath. The
        // pixel value sends both orientations with the quotes escaped as %22. For example, width
        // 1080 and height 1920 give pixel=[%221080x1920%22,%221920x1080%22].
        String url = sb.toString();
        Logger2.e("Morgan", "URL " + url);
        final String desc = "AdData url";

        // desc only labels the request; loadUrl sends it at default priority with no tag.
        loadUrl(url, new StringCallback() {
            @Override
            public void onSuccess(final String json) {
                Logger2.d("Morgan", "resp " + adPosition + " || " + json);

                // The same parser runs on the fresh text, so only an answer the cache path can
                // also read gets stored.
                AdParser2.parse(json, new AdParser2.ADParseListener2() {
                    @Override
                    public void onLoaded(List<AdItem2> adItems) {
                        // A null or empty parsed list returns before caching, which leaves the
                        // previous cached answer in place.
                        if (adItems == null){
                            return;
                        }

                        if (adItems.size() == 0){
                            return;
                        }

                        //先缓存
                        ComicKongApp.getInstance().putString2(cacheKey, json);

                        //缓存图片
                        final HandlerThread adHandlerThread = new HandlerThread("AdHnadlerThread");
                        // A new thread is made for each non-empty response. All downloads go
                        // through one Handler on its Looper, so they run one at a time in the
                        // order posted, and the thread quits after the last of them.
                        adHandlerThread.start();
                        // HandlerThread.getLooper waits until the started thread has created its
                        // Looper, so the Handler is ready before the first post.
                        final Handler adHandler = new Handler(adHandlerThread.getLooper());
                        // Walks the ads, then each ad's controls, then each control's payloads.
                        // Null entries and null lists are skipped at every level, and one download
                        // is queued per payload that has a usable file URL.
                        for(int i = 0; i < adItems.size(); i++){
                            AdItem2 ad = adItems.get(i);
                            if(ad == null)
                                continue;
                            if(ad.controls == null)
                                continue;
                            for(int j = 0; j < ad.controls.size(); j++){
                                Control2 con = ad.controls.get(j);
                                if(con == null)
                                    continue;
                                if(con.payloads == null)
                                    continue;
                                for(int k = 0; k < con.payloads.size(); k++){
                                    PayloadItem2 load = con.payloads.get(k);
                                    if(load == null)
                                        continue;
                                    String imgurl = load.file;
                                    if(AppUtils.isNullOrNotAvailable(imgurl))
                                        continue;
                                    // Keeps the text after the last '/': "x/ads/a1.png" gives
                                    // "a1.png". With no '/', lastIndexOf gives -1, so the whole
                                    // string is kept. Payloads whose URLs end in the same segment
                                    // map to the same local file.
                                    String fileName = imgurl.substring(imgurl.lastIndexOf("/") + 1);
                                    // Files go under FileUtil.getDownloadDir() with that name;
                                    // DownloadRunnable gets the remote URL and the target File.
                                    final File downloadFile = new File(FileUtil.getDownloadDir().getAbsoluteFile() + File.separator + fileName);
                                    adHandler.post(new DownloadRunnable(imgurl, downloadFile));
                                }
                            }
                        }
                        adHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adHandlerThread.quit();
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // A response that fails to parse replaces the cached text with
                        // defaultValue, so earlier cached ads are dropped too.
                        ComicKongApp.getInstance().putString2(cacheKey, defaultValue);
                    }
                });
            }

            @Override
            public void onError(String e) {
                // A network failure does the same, so after a failed refresh the earlier cached
                // answer is no longer available to the next call.
                ComicKongApp.getInstance().putString2(cacheKey, defaultValue);
            }
        }, desc);
    }

    /**
     * RankType.Category selects the "cat/" path segment, and every other rank type selects
     * "rank/". For example, a non-Category type with page 2 gives .../index/rank/<encoded
     * cat>/page/2, with page_size=30 after the common parameters.
     */
    public static void loadCategoryResult(RefreshableListFragment.RankType rankType, String cat, final int page,
                                          final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        String cat1 = null;
        try {
            // URLEncoder uses form encoding, so a space in cat becomes '+', not %20.
            cat1 = URLEncoder.encode(cat, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/index/")
                .append(rankType == RefreshableListFragment.RankType.Category? "cat/" : "rank/")
                .append(cat1)
                .append("/page/").append(page)
                .append(ApiConfig.commonParams())
                .append("&page_size=30");
        String url = sb.toString();
        final String desc = "CategoryResult url";
        Logger2.e("漫画分类", url);
        loadUrl(url, callback, desc);
    }

    /**
     * Returns exactly the URL loadCategoryResult would request for the same arguments, without
     * sending it, so the two must be changed together.
     */
    public static String getCategoryUrl(RefreshableListFragment.RankType rankType, String cat, final int page){

        StringBuilder sb = getBaseUrlBuilder();
        String cat1 = null;
        try {
            cat1 = URLEncoder.encode(cat, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/index/")
                .append(rankType == RefreshableListFragment.RankType.Category? "cat/" : "rank/")
                .append(cat1)
                .append("/page/").append(page)
                .append(ApiConfig.commonParams())
                .append("&page_size=30");
        String url = sb.toString();
        return url;
    }

    /**
     * Adds sort_field and a fixed descending sort_type to the category URL. sort_field is appended
     * without encoding, so it must hold only URL-safe characters.
     */
    public static String getSortedCategoryUrl(RefreshableListFragment.RankType rankType, String cat, String sort_field, final int page){
        StringBuilder sb = getBaseUrlBuilder();
        String cat1 = null;
        try {
            cat1 = URLEncoder.encode(cat, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/index/")
                .append(rankType == RefreshableListFragment.RankType.Category? "cat/" : "rank/")
                .append(cat1)
                .append("/page/").append(page)
                .append(ApiConfig.commonParams())
                .append("&sort_field=" + sort_field)
                .append("&sort_type=" + "desc")
                .append("&page_size=30");

        return sb.toString();
    }

    /**
     * Sends the same search with no tag, so the request cannot be cancelled as part of a tagged
     * group.
     */
    public static void searchComics(final String query, final int pageIndex,
                                    final StringCallback callback){
        searchComics(query, pageIndex, callback, null);
    }

    /**
     * The query is form-encoded into keyphrase, with ten results per page. The request goes
     * straight to requestString with immediate priority and the optional tag, not through loadUrl.
     */
    public static void searchComics(final String query, final int pageIndex,
                                    final StringCallback callback, String tag){
        StringBuilder sb = getBaseUrlBuilder();
        String cat1 = null;
        try {
            cat1 = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/search")
                .append(ApiConfig.commonParams())
                .append("&keyphrase=").append(cat1)
                .append("&page_index=").append(pageIndex)
                .append("&page_size=10");

        String url = sb.toString();
        final String desc = "SearchResult url";
        Logger2.e("search", url);
        requestString(url, callback, desc, true, tag);
    }

    /**
     * searchComics with the titles rated 18 and above left out of "comics", as the app's other
     * lists leave them out. An answer that is not JSON is handed on as it came.
     */
    public static void searchComicsFiltered(final String query, final int pageIndex,
                                            final StringCallback callback, String tag){
        searchComics(query, pageIndex, new StringCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject result = new JSONObject(json);
                    // When comics is absent or not an array, the loop is skipped and an empty
                    // array is written back, so the answer gains an empty comics list.
                    JSONArray comics = result.optJSONArray("comics");
                    JSONArray kept = new JSONArray();
                    // Entries rated below 18 are kept, and an entry with no rating reads as 0 and
                    // is kept too. For example, ratings 12, 18 and missing keep the first and
                    // third entries.
                    for (int i = 0; comics != null && i < comics.length(); i++) {
                        if (comics.optJSONObject(i).optInt("rating") < 18) {
                            kept.put(comics.opt(i));
                        }
                    }
                    // put returns the same object, so the whole answer, with only comics replaced,
                    // is turned back into text.
                    json = result.put("comics", kept).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This line is reached with the filtered text, or with the original text after a
                // JSONException.
                callback.onSuccess(json);
            }

            @Override
            public void onError(String message) {
                // Failures pass through unchanged; no filtering applies to them.
                callback.onError(message);
            }
        }, tag);
    }

    /**
     * Uses the '最近更新' category for the given page, 30 per page, at default priority. cat starts as
     * the raw label, and the encode step swaps in its escaped form.
     */
    public static void loadFreeComics(final int page, final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        String cat = "最近更新";
        try {
            cat = URLEncoder.encode("最近更新",  "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/index/")
                .append("cat/")
                .append(cat)
                .append("/page/").append(page)
                .append(ApiConfig.commonParams())
                .append("&page_size=30");

        String url = sb.toString();
        final String desc = "FreeComics url";

        Logger2.e("getFreeComics", url);
        loadUrl(url, callback, desc);
    }

    /**
     * Uses the '热门推荐' (hot recommendations) category with a caller-chosen page size. It is sent at
     * immediate priority under the "search_comics" tag, the same tag loadHotSearchKeys uses for
     * comics.
     */
    public static void loadFreeComicsBySize(final int page, final int page_size, final StringCallback callback){
        StringBuilder sb = getBaseUrlBuilder();
        String cat = "热门推荐";
        try {
            cat = URLEncoder.encode("热门推荐",  "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("/index/")
                .append("cat/")
                .append(cat)
                .append("/page/").append(page)
                .append(ApiConfig.commonParams())
                .append("&page_size=").append(page_size);

        String url = sb.toString();
        final String desc = "FreeComicsBySize url";

        Logger2.e("getFreeComicsBySize", url);
        requestString(url, callback, desc, true, "search_comics");
    }

    /**
     * type 1 selects '最近更新' and type 2 selects '热门推荐', each with 30 per page. Any other type
     * leaves url empty; requestString then returns without sending a request or calling callback.
     */
    public static void loadDifferentFreeComics(final int type, final int page, final StringCallback callback){
        String url = "";
        switch (type) {
            case 1:
                {
                    StringBuilder sb = getBaseUrlBuilder();
                    String cat = "最近更新";
                    try {
                        cat = URLEncoder.encode("最近更新",  "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    sb.append("/index/")
                            .append("cat/")
                            .append(cat)
                            .append("/page/").append(page)
                            .append(ApiConfig.commonParams())
                            .append("&page_size=30");
                    url = sb.toString();
                    break;
                }
            case 2:
                {
                    StringBuilder sb = getBaseUrlBuilder();
                    String cat = "热门推荐";
                    try {
                        cat = URLEncoder.encode("热门推荐",  "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    sb.append("/index/")
                            .append("cat/")
                            .append(cat)
                            .append("/page/").append(page)
                            .append(ApiConfig.commonParams())
                            .append("&page_size=30");
                    url = sb.toString();
                    break;
                }
        }

        final String desc = "DifferentFreeComics url";
        Logger2.e("getDifferentFreeComics", url);
        loadUrl(url, callback, desc);
    }

    /**
     * Builds the URL loadDifferentFreeComics would send for the same arguments. For a type other
     * than 1 or 2 it returns the empty string.
     */
    public static String getDifferentFreeComicsUrl(final int type, final int page){
        String url = "";
        switch (type) {
            case 1:
            {
                StringBuilder sb = getBaseUrlBuilder();
                String cat = "最近更新";
                try {
                    cat = URLEncoder.encode("最近更新",  "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("/index/")
                        .append("cat/")
                        .append(cat)
                        .append("/page/").append(page)
                        .append(ApiConfig.commonParams())
                        .append("&page_size=30");
                url = sb.toString();
                break;
            }
            case 2:
            {
                StringBuilder sb = getBaseUrlBuilder();
                String cat = "热门推荐";
                try {
                    cat = URLEncoder.encode("热门推荐",  "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("/index/")
                        .append("cat/")
                        .append(cat)
                        .append("/page/").append(page)
                        .append(ApiConfig.commonParams())
                        .append("&page_size=30");
                url = sb.toString();
                break;
            }
        }
        Logger2.e("getDifferentFreeComics", url);
        return url;
    }

    /**
     * Uses the same two categories as getDifferentFreeComicsUrl, with sort_field and a descending
     * sort_type added. Unknown types return the empty string.
     */
    public static String getSortedDifferentFreeComicsUrl(final int type, final int page, final String sort_field){
        String url = "";
        switch (type) {
            case 1:
            {
                StringBuilder sb = getBaseUrlBuilder();
                String cat = "最近更新";
                try {
                    cat = URLEncoder.encode("最近更新",  "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("/index/")
                        .append("cat/")
                        .append(cat)
                        .append("/page/").append(page)
                        .append(ApiConfig.commonParams())
                        .append("&sort_field=" + sort_field)
                        .append("&sort_type=" + "desc")
                        .append("&page_size=30");
                url = sb.toString();
                break;
            }
            case 2:
            {
                StringBuilder sb = getBaseUrlBuilder();
                String cat = "热门推荐";
                try {
                    cat = URLEncoder.encode("热门推荐",  "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("/index/")
                        .append("cat/")
                        .append(cat)
                        .append("/page/").append(page)
                        .append(ApiConfig.commonParams())
                        .append("&sort_field=" + sort_field)
                        .append("&sort_type=" + "desc")
                        .append("&&page_size=30");
                url = sb.toString();
                break;
            }
        }
        Logger2.e("getDifferentFreeComics", url);
        return url;
    }

    /**
     * Hot and LastUpdate list album-type animations from the opus endpoint, ordered by -hot or
     * -dt_updated, 30 per page. Coming reads the weekly schedule aggregation. Top_week and
     * Top_Month read the latest billboard rank with basis weekly or monthly.
     */
    public static void loadAnimations(final RefreshableListFragment.RankType type, final StringCallback callback){
        String url = "";
        switch (type) {
            case Hot:
                StringBuilder sb = new StringBuilder(getOpusBaseUrl());
                sb.append("animation")
                        .append(ApiConfig.commonParams())
                        .append("&ordering=-hot")
                        .append("&type=album")
                        .append("&page_size=30");

                url = sb.toString();
                break;
            case LastUpdate:
                StringBuilder sb1 = new StringBuilder(getOpusBaseUrl());
                sb1.append("animation")
                        .append(ApiConfig.commonParams())
                        .append("&ordering=-dt_updated")
                        .append("&type=album")
                        .append("&page_size=30");

                url = sb1.toString();
                break;
            case Coming:
                StringBuilder sb2 = new StringBuilder(getOpusBaseUrl());
                sb2.append("animation_schedule/weekly_aggregation")
                   .append(ApiConfig.commonParams());
                url = sb2.toString();
                break;
            case Top_week:
                StringBuilder sb3 = new StringBuilder(getBillboardBaseUrl());
                sb3.append("animation_opusrank/latest")
                   .append(ApiConfig.commonParams())
                   .append("&basis=weekly");
                url = sb3.toString();
                break;
            case Top_Month:
                StringBuilder sb4 = new StringBuilder(getBillboardBaseUrl());
                sb4.append("animation_opusrank/latest")
                        .append(ApiConfig.commonParams())
                        .append("&basis=monthly");
                url = sb4.toString();
                break;
            default:
                // Any other RankType, such as Category, throws here instead of sending a request.
                throw new IllegalArgumentException("unknown label");
        }

        final String desc = "Animations url";
        loadUrl(url, callback, desc);
    }

    /**
     * Sends the same query as the Hot case of loadAnimations, but with a caller-chosen page size,
     * immediate priority and the "search_animations" tag.
     */
    public static void loadHotAnimations(final int page_size, final StringCallback callback){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation")
                .append(ApiConfig.commonParams())
                .append("&ordering=-hot")
                .append("&type=album")
                .append("&page_size=").append(page_size);

        String url = sb.toString();
        final String desc = "HotAnimations url";
        requestString(url, callback, desc, true, "search_animations");
    }

    /**
     * Lists animation categories from the opus endpoint with a caller-chosen page size;
     * getAnimationCategoryUrl builds the same path with a fixed size of 30.
     */
    public static void loadAnimationsCategory(final int page_size, final StringCallback callback){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation_category")
                .append(ApiConfig.commonParams())
                .append("&page_size=").append(page_size);

        String url = sb.toString();
        final String desc = "AnimationsCategory url";
        loadUrl(url, callback, desc);
    }

    /**
     * Hot and LastUpdate match loadAnimations but take a caller-chosen page size. Category filters
     * album-type animations by the form-encoded cat, keeping the raw cat if encoding fails. Other
     * types throw.
     */
    public static String getAnimationsUrl(final RefreshableListFragment.RankType type, String cat, int page_size){
        String url = "";
        switch (type) {
            case Hot:
                StringBuilder sb = new StringBuilder(getOpusBaseUrl());
                sb.append("animation")
                        .append(ApiConfig.commonParams())
                        .append("&ordering=-hot")
                        .append("&type=album")
                        .append("&page_size=").append(page_size);

                url = sb.toString();
                break;
            case LastUpdate:
                StringBuilder sb1 = new StringBuilder(getOpusBaseUrl());
                sb1.append("animation")
                        .append(ApiConfig.commonParams())
                        .append("&ordering=-dt_updated")
                        .append("&type=album")
                        .append("&page_size=").append(page_size);

                url = sb1.toString();
                break;
            case Category:
                StringBuilder sb2 = new StringBuilder(getOpusBaseUrl());
                String cat_ = cat;
                try {
                    cat_ = URLEncoder.encode(cat, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb2.append("animation")
                        .append(ApiConfig.commonParams())
                        .append("&type=album")
                        .append("&category=").append(cat_)
                        .append("&page_size=").append(page_size);

                url = sb2.toString();
                break;
            default:
                throw new IllegalArgumentException("unknown label");
        }

        Logger2.e("getAnimationsUrl", url);
        return url;
    }


    /**
     * Ends in "/opus/", so callers append paths with no leading slash, unlike with
     * getBaseUrlBuilder's result.
     */
    public static String getOpusBaseUrl(){
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.apiHost)
                .append("/")
                .append(ApiConfig.animationApiPath)
                .append("/opus/");
        return sb.toString();
    }

    /**
     * Uses the same host and animationApiPath as getOpusBaseUrl but ends in "/billboard/"; rank
     * and hot-search requests build on it.
     */
    public static String getBillboardBaseUrl(){
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.apiHost)
                .append("/")
                .append(ApiConfig.animationApiPath)
                .append("/billboard/");
        return sb.toString();
    }

    /**
     * Builds the same path as loadAnimationsCategory with page_size fixed at 30, and returns it
     * instead of sending it.
     */
    public static String getAnimationCategoryUrl(){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation_category")
                .append(ApiConfig.commonParams())
                .append("&page_size=30");
        String url = sb.toString();
        Logger2.e("动画分类", url);
        return url;
    }

    /**
     * Returns the URL for the selected list under the comic index path; nothing is sent.
     */
    public static String getSelectedListUrl(){
        StringBuilder sb = getBaseUrlBuilder();
        sb.append("/index/")
                .append("selected/list")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        return url;
    }

    /**
     * Returns the URL for the rank list under the comic index path; nothing is sent.
     */
    public static String getRankListUrl(){
        StringBuilder sb = getBaseUrlBuilder();
        sb.append("/index/")
                .append("rank/list")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        return url;
    }

    /**
     * Pages through album-type animations of one category using page_index, 30 per page. Unlike
     * getAnimationsUrl's Category case, it passes a page index and not only a size.
     */
    public static void loadAnimationCategoryResult(String label, final int pageIndex,
                                          final StringCallback callback){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        String cat1 = label;
        try {
            cat1 = URLEncoder.encode(label, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("animation")
                .append(ApiConfig.commonParams())
                .append("&type=album")
                .append("&category=").append(cat1)
                .append("&page_index=").append(pageIndex)
                .append("&page_size=30");
        String url = sb.toString();
        Logger2.e("动画分类", url);
        final String desc = "AnimationCategoryResult url";
        loadUrl(url, callback, desc);
    }

    /**
     * Runs searchAnimations with query as the search text and no tag.
     */
    public static void loadAnimationCategory(final String query, final int pageIndex,
                                    final StringCallback callback){
        searchAnimations(query, pageIndex, callback, null);
    }

    /**
     * Sends the form-encoded query as search, ten per page at page_index, with immediate priority.
     * passThrough hands the URL on unchanged.
     */
    public static void searchAnimations(final String query, final int pageIndex,
                                    final StringCallback callback, String tag){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        String cat1 = "";
        try {
            cat1 = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("animation")
                .append(ApiConfig.commonParams())
                .append("&type=album")
                .append("&search=").append(cat1)
                .append("&page_index=").append(pageIndex)
                .append("&page_size=10");

        String url = sb.toString();
        String desc = "SearchAnimations url";
        requestString(passThrough(url), callback, desc, true, tag);
    }

    /**
     * Fetches one animation by id with inherit=true, at immediate priority under the given tag. id
     * is appended without encoding.
     */
    public static void loadAnimationById(final String id, final StringCallback callback, final String tag){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation/").append(id)
                .append(ApiConfig.commonParams())
                .append("&inherit=true");

        String url = sb.toString();
        Logger2.e("通过id找animation", url);
        String desc = "AnimationById url";
        requestString(passThrough(url), callback, desc, true, tag);
    }

    /**
     * Requests up to 30 recommendations for the animation with this id, at immediate priority
     * under the given tag.
     */
    public static void loadCommendsFromAnimation(final String id, final StringCallback callback, final String tag){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation/").append(id)
                .append("/recommend")
                .append(ApiConfig.commonParams())
                .append("&page_size=30");

        String url = sb.toString();
        Logger2.e("通过id找animation", url);
        String desc = "CommendsFromAnimation url";
        requestString(passThrough(url), callback, desc, true, tag);
    }

    /**
     * animationId and the content id both go into the path; the request is sent at default
     * priority with no tag.
     */
    public static void loadAnimationContentById(final int animationId, final String id, final StringCallback callback){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation/").append(animationId)
                .append("/content/").append(id)
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        Logger2.e("通过id找Content", url);
        String desc = "AnimationContentById url";
        loadUrl(url, callback, desc);
    }

    /**
     * Requests all contents of one animation with no paging parameters, at default priority.
     */
    public static void loadAnimationContents(final int animationId, final StringCallback callback){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        sb.append("animation/").append(animationId)
                .append("/content")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        Logger2.e("getAnimationContents", url);
        String desc = "AnimationContents url";

        loadUrl(url, callback, desc);
    }

    /**
     * Appends with '&', so url must already carry a query string. Null or empty input gives ""
     * rather than a URL that holds only the parameter.
     */
    public static String withAutoplay(String url){
        if (TextUtils.isEmpty(url)) return "";
        return url+"&autoplay=1";
    }

    /**
     * The typed text is form-encoded and placed in the path, not in the query, and limit=5 is sent
     * with it.
     */
    public static void loadAnimationAssociate(String query, final StringCallback callback){
        StringBuilder sb = new StringBuilder(getOpusBaseUrl());
        String cat1 = "";
        try {
            cat1 = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("animation_search_complete/")
                .append(cat1)
                .append(ApiConfig.commonParams())
                .append("&limit=5");

        String url = sb.toString();
        String desc = "AnimationAssociate url";
        loadUrl(url, callback, desc);
    }

    /**
     * Uses the recommendation host and recommendApiPath instead of apiHost.
     */
    public static void loadCommendAnimations(final StringCallback callback){
        StringBuilder sb = getCommendBaseUrlBuilder();
        sb.append("/banner")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        Logger2.e("getCommendAnimations", url);
        String desc = "CommendAnimations url";

        loadUrl(url, callback, desc);
    }

    /**
     * The URL is scheme + recommendHost + "/imagegroup/" + animationId + the common parameters,
     * without recommendApiPath.
     */
    public static void loadCommendAnimationDetail(final int animationId, int banner_group_id, int banner_id, final StringCallback callback){
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.recommendHost)
                .append("/imagegroup/")
                .append(animationId)
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        Logger2.e("getCommendAnimationDetail", url);
        String desc = "CommendAnimationDetail url";

        loadUrl(url, callback, desc);
    }

    /**
     * Both branches build on the billboard base. isOpus true picks the comic hot-search list and
     * the "search_comics" tag; false picks the animation list and "search_animations".
     */
    public static void loadHotSearchKeys(final boolean isOpus, final StringCallback callback){
        StringBuilder sb = new StringBuilder(isOpus? getBillboardBaseUrl() : getBillboardBaseUrl());
        sb.append(isOpus? "comic_hot_search/latest" : "animation_hot_search/latest")
                .append(ApiConfig.commonParams());
        String url = sb.toString();
        Logger2.e("getHotSearchKey", url);
        String desc = "HotSearch url";
        requestString(url, callback, desc, true, isOpus? "search_comics" : "search_animations");
    }

    /**
     * Returns its argument unchanged; searchAnimations and the two animation-by-id calls route
     * their URLs through it.
     */
    public static String passThrough(String url){
        return url;
    }

    /**
     * Returns a new builder with no trailing slash, so each caller's path begins with '/'. Callers
     * append to it directly because no other caller shares it.
     */
    public static StringBuilder getBaseUrlBuilder(){
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.apiHost)
                .append("/")
                .append(ApiConfig.comicApiPath);
        return sb;
    }

    /**
     * Works like getBaseUrlBuilder but targets recommendHost and recommendApiPath; the path
     * appended by the caller begins with '/'.
     */
    public static StringBuilder getCommendBaseUrlBuilder(){
        StringBuilder sb = new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.recommendHost)
                .append("/")
                .append(ApiConfig.recommendApiPath);
        return sb;
    }

    /**
     * Sends at default priority with no tag; every load method that does not call requestString
     * directly ends up here.
     */
    public static void loadUrl(String url,  StringCallback obtainer, String desc){
        loadUrlCached(url, obtainer, desc, false);
    }

    /**
     * Passes isDelay through to requestString unchanged and never sets a tag.
     */
    public static void loadUrlCached(String url,  StringCallback callback, final String desc, boolean isDelay){
        requestString(url, callback, desc, isDelay, null);
    }

    /**
     * Builds a Volley GET string request: its listener hands the body to callback.onSuccess, and
     * its error listener hands describeError's text to onError. The request is then added to the
     * app's shared queue.
     */
    public static void requestString(String url, final StringCallback callback, final String desc,
                                        final boolean isDelay, String tag){
        // An empty or null URL returns at once, so no request is sent and the callback is never
        // called.
        if (TextUtils.isEmpty(url)) return;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(describeError(error));
            }
        }){
            // the flag raises the request to immediate priority
            @Override
            public Request.Priority getPriority() {
                return isDelay? Request.Priority.IMMEDIATE : super.getPriority();
            }
        };
        // desc is only a Volley debug marker in the request's event log; it is not sent to the
        // server.
        request.addMarker(desc);
        // A tag lets the queue cancel a group of requests with cancelAll(tag), for example
        // everything tagged "search_comics".
        if (tag != null) request.setTag(tag);
        ComicKongApp.getInstance().getRequestQueue().add(request);
    }

    /**
     * Works like requestString, except that failures go to UserApi.deliverResponse together with
     * the callback instead of becoming a message string.
     */
    public static void requestStringWithListener(String url, final UserApi.ResultCallback callback, final String desc,
                                      final boolean isDelay, String tag){
        if (TextUtils.isEmpty(url)) return;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UserApi.deliverResponse(callback, error);
            }
        }){
            @Override
            public Request.Priority getPriority() {
                return isDelay? Request.Priority.IMMEDIATE : super.getPriority();
            }
        };
        request.addMarker(desc);
        if (tag != null) request.setTag(tag);
        ComicKongApp.getInstance().getRequestQueue().add(request);
    }

    /**
     * Builds scheme + apiHost + "/" + comicApiPath + "/app/nornevo/config" + the common parameters
     * and sends it at default priority.
     */
    public static void loadConfig(final StringCallback callback) {
        StringBuilder sb = new StringBuilder();
        sb.append(ApiConfig.scheme);
        sb.append(ApiConfig.apiHost);
        sb.append("/");
        sb.append(ApiConfig.comicApiPath);
        sb.append("/app/nornevo/config");
        sb.append(ApiConfig.commonParams());
        Logger2.e("Avery", "config url==" + sb.toString());
        loadUrl(sb.toString(), callback, "ConfigRequest url");
    }


    /**
     * manhuaId goes after "resources/" and cartoonId after "episodes/". For example, 12 and 3 give
     * .../resources/12/episodes/3/slides followed by the common parameters.
     */
    public static void loadSlides(final StringCallback callback, int manhuaId, int cartoonId) {
        StringBuilder sb = new StringBuilder();
        sb.append(ApiConfig.scheme);
        sb.append(ApiConfig.apiHost);
        sb.append("/");
        sb.append(ApiConfig.comicApiPath);
        sb.append("/resources/").append(manhuaId);
        sb.append("/episodes/").append(cartoonId);
        sb.append("/slides");
        sb.append(ApiConfig.commonParams());
        loadUrl(sb.toString(), callback, "SlidesRequest url");
    }

    /**
     * With a null request body, Volley's JsonObjectRequest sends a GET. A body that is not a JSON
     * object fails parsing and reaches onText as an error.
     */
    public static void loadDetailJson(String url, final JsonCallback callback, final String desc,
                                      final String tag) {
        // An empty or null URL returns without sending a request or calling either callback
        // method.
        if (TextUtils.isEmpty(url)) return;

        Logger2.e("Avery", "详情页url＝＝＝＝" + url);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onJson(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onText(describeError(error));
            }
        });
        request.addMarker(desc);
        if (tag != null) {
            request.setTag(tag);
        }
        ComicKongApp.getInstance().getRequestQueue().add(request);
    }

    /**
     * A null error gives the empty string; otherwise ErrorMessages builds the message, with the
     * application instance as context.
     */
    public static String describeError(VolleyError error) {
        return error == null? "" : ErrorMessages.describeError(error, ComicKongApp.getInstance());
    }


}

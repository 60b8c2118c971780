/*
 * Converts a paged banner JSON response into a BannerResult. The envelope gives count, next and
 * previous; each object in "results" becomes a BannerItem, and its nested "objects" object, when
 * present, becomes a BannerObjects. Lookups use opt* methods, so missing keys give 0 or an empty
 * string instead of throwing, and only an empty or unparseable input reaches onError.
 */
package net.nornevo.reader.model.comicsotre.banner;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {
    /**
     * Receives either an error message or the fully built result, once per parse call.
     */
    public interface BannerParserListener {
        void onError(String msg);

        void onSuccess(BannerResult result);
    }

    /**
     * Keys of the paging envelope.
     */
    public final static String KEY_COUNT = "count";
    public final static String KEY_NEXT = "next";
    public final static String KEY_PREVIOUS = "previous";
    public final static String KEY_RESULTS = "results";

    /**
     * Keys read from each entry of the results array.
     */
    public final static String KEY_ID = "id";
    public final static String KEY_TITLE = "title";
    public final static String KEY_DESC = "desc";
    public final static String KEY_IMAGE_URL = "image_url";
    public final static String KEY_SEQ = "seq";
    public final static String KEY_IS_MASTER = "is_master";
    public final static String KEY_DT_CREATED = "dt_created";
    public final static String KEY_DT_UPDATED = "dt_updated";
    public final static String KEY_BANNER_TYPE = "banner_type";
    public final static String KEY_OBJECTS = "objects";
    public final static String KEY_IMAGE_SET_ID = "image_set_id";

    /**
     * Keys read from an entry's nested "objects" object.
     */
    public final static String KEY_UNAUTHORIZED_RESOURCE_COUNT = "unauthorized_resource_count";
    public final static String KEY_META_ID = "meta_id";
    public final static String KEY_AUTHORIZED_RESOURCE_COUNT = "authorized_resource_count";

    public static void parse(String json, BannerParserListener listener) {
        if (AppUtils.isNullOrNotAvailable(json)) {
            listener.onError("数据为空");
            return;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // This message differs from the other parsers' and says the data format does not match
            // the parser.
            listener.onError("数据格式与解析器不匹配");
            return;
        }
        BannerResult result = new BannerResult();
        result.count = obj.optInt(KEY_COUNT);
        result.next = obj.optString(KEY_NEXT);
        result.previous = obj.optString(KEY_PREVIOUS);
        JSONArray jsonResult = obj.optJSONArray(KEY_RESULTS);
        // With no "results" array, result.results stays null and onSuccess is still called; an
        // empty array gives an empty list.
        if (jsonResult != null) {
            List<BannerItem> list = new ArrayList<>();
            for (int i = 0; i < jsonResult.length(); i++) {
                JSONObject jsonObj = jsonResult.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array: [object, 5, object] yields 2 items.
                if (jsonObj == null) {
                    continue;
                }
                BannerItem item = new BannerItem();
                item.id = jsonObj.optLong(KEY_ID);
                item.title = jsonObj.optString(KEY_TITLE);
                item.desc = jsonObj.optString(KEY_DESC);
                item.imageUrl = jsonObj.optString(KEY_IMAGE_URL);
                item.seq = jsonObj.optInt(KEY_SEQ);
                item.isMaster = jsonObj.optInt(KEY_IS_MASTER);
                item.dtCreated = jsonObj.optString(KEY_DT_CREATED);
                item.dtUpdated = jsonObj.optString(KEY_DT_UPDATED);
                item.bannerType = jsonObj.optString(KEY_BANNER_TYPE);

                // With no "objects" key, item.objects stays null, so readers of it must check for
                // null.
                JSONObject jsonObjects = jsonObj.optJSONObject(KEY_OBJECTS);
                if (jsonObjects != null) {
                    BannerObjects bannerObjects = new BannerObjects();
                    bannerObjects.unauthorizedResourceCount = jsonObjects
                            .optInt(KEY_UNAUTHORIZED_RESOURCE_COUNT);
                    bannerObjects.metaId = jsonObjects.optLong(KEY_META_ID);
                    bannerObjects.authorizedResourceCount = jsonObjects
                            .optInt(KEY_AUTHORIZED_RESOURCE_COUNT);
                    item.objects = bannerObjects;
                }
                item.imageSetId = jsonObj.optInt(KEY_IMAGE_SET_ID);
                list.add(item);
            }
            result.results = list;
        }
        listener.onSuccess(result);
    }
}

/*
 * Turns the server's JSON ad list into AdItem2 objects and later chooses one ad to display. parse
 * walks three levels (items, then controls, then payloads) and reports through the listener once
 * per call. pickRandomAd takes that parsed list and filters it by the enabled flag, by the date
 * window and by whether the payload file exists in the download directory. Each surviving
 * combination becomes a flat AdItemToShow, and one of them is picked at random. The two methods
 * share no state, so the caller passes the list from onLoaded back into pickRandomAd.
 */
package net.nornevo.reader.model.ad;

import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser2 {
    // JSON。
    public static final String KEY_ID          = "id";
    public static final String KEY_NAME        = "name";
    public static final String KEY_DESC        = "desc";

    public static final String KEY_DT_CREATED  = "dt_created";
    public static final String KEY_POLICY      = "policy";
    public static final String KEY_CONTROL     = "control";

    /**
     * Keys read from each control object inside an item's control array.
     */
    public static final String KEY_DT_START    = "dt_start";
    public static final String KEY_DT_END      = "dt_end";
    public static final String KEY_IS_ENABLED  = "is_enabled";
    public static final String KEY_PAYLOAD     = "payload";

    /**
     * Keys read from each payload object; inch holds an array of strings.
     */
    public static final String KEY_TYPE        = "type";
    public static final String KEY_SIZE        = "size";
    public static final String KEY_FILE        = "file";
    public static final String KEY_INCH        = "inch";

    /*
     * 解析广告数据的结果回调。
     */
    public static interface ADParseListener2 {
        /**
         * Can receive an empty list when every top-level entry was skipped.
         */
        void onLoaded(List<AdItem2> items);
        void onError(String errorMessage);
    }


    /**
     * Runs synchronously on the calling thread and makes one listener call: onError for unusable
     * input, malformed JSON or an empty array, otherwise onLoaded.
     */
    public static void parse(String data, ADParseListener2 listener) {
        if (AppUtils.isNullOrNotAvailable(data)) {
            listener.onError("没有数据");
            return;
        }

        // 解析原始数据。
        JSONArray array = null;
        try {
            array = new JSONArray(data);
        }
        catch (JSONException e) {
            e.printStackTrace();
            listener.onError("格式错误");
            return;
        }
        // An empty top-level array such as "[]" is reported as an error rather than as an empty
        // success.
        int total = array.length();
        if (total == 0) {
            listener.onError("数据内容为空");
        }
        else {
            List<AdItem2> resultList = new ArrayList<AdItem2>();
            for (int i = 0; i < total; i++) {
                // optJSONObject gives null for entries that are not objects, so numbers or strings
                // in the array are skipped silently.
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                AdItem2 adItem = new AdItem2();
                // optString returns an empty string for missing keys, so these fields are not
                // null; a missing date later fails to parse and keeps its control from being
                // picked.
                adItem.id = object.optString(KEY_ID);
                adItem.name = object.optString(KEY_NAME);
                adItem.desc = object.optString(KEY_DESC);
                adItem.dtCreated = object.optString(KEY_DT_CREATED);
                adItem.policy = object.optString(KEY_POLICY);
                JSONArray controlArray = object.optJSONArray(KEY_CONTROL);
                // An item without any control is dropped entirely, because without a schedule
                // pickRandomAd could never choose it.
                if (controlArray == null || controlArray.length() == 0) {
                    continue;
                }
                adItem.controls = new ArrayList<>();
                for (int j = 0; j < controlArray.length(); j++) {
                    JSONObject controlObject = controlArray.optJSONObject(j);
                    if (controlObject == null) {
                        continue;
                    }
                    Control2 control = new Control2();
                    control.id = controlObject.optString(KEY_ID);
                    control.dtStart = controlObject.optString(KEY_DT_START);
                    control.dtEnd = controlObject.optString(KEY_DT_END);
                    // optInt gives 0 when the flag is missing or not numeric, which pickRandomAd
                    // treats as disabled.
                    control.enabled = controlObject.optInt(KEY_IS_ENABLED);
                    JSONArray payloadArray = controlObject.optJSONArray(KEY_PAYLOAD);
                    // Without a payload array, payloads stays null; the control is kept but
                    // contributes no candidate.
                    if (payloadArray != null) {
                        control.payloads = new ArrayList<>();
                        for (int k = 0; k < payloadArray.length(); k++) {
                            JSONObject payloadObj = payloadArray.optJSONObject(k);
                            if (payloadObj == null) {
                                continue;
                            }
                            PayloadItem2 payloadItem = new PayloadItem2();
                            payloadItem.id = payloadObj.optString(KEY_ID);
                            payloadItem.type = payloadObj.optString(KEY_TYPE);
                            payloadItem.size = payloadObj.optLong(KEY_SIZE);
                            payloadItem.file = payloadObj.optString(KEY_FILE);
                            JSONArray inchArray = payloadObj.optJSONArray(KEY_INCH);
                            // inches stays null when the array is missing or empty; for example
                            // ["7","10"] becomes a two-element array.
                            if (inchArray != null && inchArray.length() != 0) {
                                payloadItem.inches = new String[inchArray.length()];
                                for (int l = 0; l < inchArray.length(); l++) {
                                    payloadItem.inches[l] = inchArray.optString(l);
                                }
                            }
                            control.payloads.add(payloadItem);
                        }
                    }
                    adItem.controls.add(control);
                }
                resultList.add(adItem);
            }
            listener.onLoaded(resultList);
        }
    }


    /*
     * 挑选出可以显示的广告。
     * 注意，这里将广告 payload 附带的文件判定为存在才可以选为广告进行显示。
     */
    public synchronized static AdItemToShow pickRandomAd(List<AdItem2> items) {
        if (null == items) {
            return null;
        }
        // Every qualifying item, control and payload combination is a separate candidate, so an ad
        // with more downloaded payloads is proportionally more likely to be chosen.
        List<AdItemToShow> array = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            AdItem2 item = items.get(i);
            if (item == null || item.controls == null) {
                continue;
            }
            for (int j = 0; j < item.controls.size(); j++) {
                Control2 control = item.controls.get(j);
                if (control == null) {
                    continue;
                }
                // Zero means disabled; any other value lets the control through.
                if (control.enabled == 0) {
                    continue;
                }
                // Checked before payloads so that controls outside their window cost no file
                // lookups.
                if (!isWithinPeriod(control.dtStart, control.dtEnd)) {
                    continue;
                }
                if (control.payloads == null) {
                    continue;
                }
                for (int k = 0; k < control.payloads.size(); k++) {
                    PayloadItem2 payload = control.payloads.get(k);
                    if (payload == null) {
                        continue;
                    }
                    // 防止服务器传回的数据有 file 为空串的错误。
                    if (TextUtils.isEmpty(payload.file)) {
                        continue;
                    }
                    // Only the last path segment of file locates the local copy, e.g. "x/y/ad.zip"
                    // gives "ad.zip"; with no slash, lastIndexOf returns -1 and the whole string
                    // is kept.
                    String fileName = payload.file.substring(payload.file.lastIndexOf("/") + 1);
                    File file = new File(FileUtil.getDownloadDir().getAbsoluteFile() + File.separator
                            + fileName);
                    // Payloads whose file is not yet in the download directory are skipped, so an
                    // ad becomes eligible only once its file is present there.
                    if (file.exists()) {
                        AdItemToShow itemToShow = new AdItemToShow();

                        itemToShow.id = item.id;
                        itemToShow.name = item.name;
                        itemToShow.desc = item.desc;
                        itemToShow.dtCreated = item.dtCreated;
                        itemToShow.policy = item.policy;

                        itemToShow.controlId = control.id;
                        itemToShow.dtStart = control.dtStart;
                        itemToShow.dtEnd = control.dtEnd;
                        itemToShow.enabled = control.enabled;

                        // The payload object is shared with the parsed list by reference.
                        itemToShow.payload = payload;

                        itemToShow.payloadPath = file.getAbsolutePath();

                        array.add(itemToShow);
                    }
                }
            }
        }

        if (array.size() == 0) {
            return null;
        }
        else {
            // nextFloat lies in [0,1), so scaling by the count and truncating yields an index;
            // e.g. 3 candidates and 0.7 give 2.1, which is index 2.
            return array.get((int) (new Random().nextFloat() * array.size()));
        }
    }

    /**
     * True only when the current time lies strictly between start and end; an instant equal to
     * either bound counts as outside.
     */
    private static boolean isWithinPeriod(String dtStart, String dtEnd) {
        // Strings that do not begin with this pattern, including empty ones from missing keys,
        // throw ParseException and count as outside the window.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            // 这里用的日期格式是北京时间。
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date start = format.parse(dtStart);
            Date end = format.parse(dtEnd);
            // The current instant comes from the device clock, so the device's time setting
            // decides which ads qualify.
            Date current = new Date();
            if (current.after(start) && current.before(end)) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (ParseException e) { // 若日期解析失败，则认为没有广告。
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Keeps an estimate of the server clock and converts time strings. syncServerTime fetches the
 * server time and stores its difference from the local clock under SERVER_TIME_KEY. It then either
 * prepares the given sync or schedules the repeating sync service. getServerTime adds the stored
 * offset to the local clock, and SYNC_LOCK guards that offset between the request callback and
 * readers. Other helpers parse server time strings, move dates from a UTC+8 input zone into the
 * device zone, and build today's 22:00 and 08:00.
 */
package net.nornevo.reader.utils;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.RecordSyncClient;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.syn.AbstractSync;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class TimeUtils {
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String MILLIS_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String ISO_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";


    /**
     * Preference key of the offset in milliseconds, server time minus local time.
     */
    public static final String SERVER_TIME_KEY = "ts";
    public static final String TIME_HEADER_KEY = "X-Time";

    private static Object SYNC_LOCK = new Object();

    private TimeUtils() {

    }

    /**
     * 获取服务器时间 （毫秒）
     */
    public static DateTime getServerTime() {
        // With an offset of 2,250 ms and a local reading of 10,000 ms, the result is 12,250 ms
        // since epoch. Before any sync the offset is 0, which gives plain local time.
        DateTime dateTime = new DateTime(System.currentTimeMillis() + getServerTimeOffset());

        return dateTime;
    }

    /**
     * 从服务器时间转换2进制时间 (毫秒)
     */
    public static DateTime parseServerTime(String datetime) {
        // Parsed with DATE_TIME_PATTERN; the value is already in server time, so no offset is added.
        DateTime dateTime =
                DateTimeFormat.forPattern(DATE_TIME_PATTERN).parseDateTime(datetime);

        // The parser above throws IllegalArgumentException for text that does not fit
        // DATE_TIME_PATTERN, so this line is reached only with a valid parse.
        DateTime dateTimeMillis = new DateTime(dateTime.getMillis());

        return dateTimeMillis;
    }


    /**
     * 服务器时间偏移 (毫秒)
     */
    public static long getServerTimeOffset() {
        long offset = 0;

        synchronized (SYNC_LOCK) {
            // 0 until syncServerTime has stored a value.
            offset = ComicKongApp.getInstance().getLong2(SERVER_TIME_KEY, 0);
        }

        return offset;
    }

    /**
     * 同步服务器时间
     */
    public static void syncServerTime(final AbstractSync<?> absSync) {
        String url = ApiConfig.HOST + ApiConfig.API_PATH + "/utc/";
        StorageUtils.logDebug("start sync server time");
        RecordSyncClient.sendRequest(Request.Method.GET, url, null,
                new RecordSyncClient.SyncCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        StorageUtils.logDebug("server response success");
                        // The text before the first dot holds whole seconds and the text after it
                        // the fraction, e.g. "12:00:05.25" splits into "12:00:05" and "25".
                        String timeHeader = jsonObject.optString(TIME_HEADER_KEY);

                        String[] timeHeaderArr = timeHeader.split("\\.");
                        // The space between date and time becomes T so Joda's ISO parser accepts
                        // it; text with no zone is read in the device zone.
                        DateTime dateTime = new DateTime(timeHeaderArr[0].replace(" ", "T"));

                        long serverTime = dateTime.getMillis();

                        long mills = 0;
                        try {
                            // A header without a fraction gives 0 ms; a shorter fraction is
                            // right-padded with zeros. Other malformed input throws here, and the
                            // method then returns without storing an offset or starting any sync.
                            mills = timeHeaderArr.length > 1
                                    ? Long.parseLong((timeHeaderArr[1] + "00").substring(0, 3)) : 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        // Offset = server − local + fraction. With serverTime 1,000,000, local
                        // 998,000 and fraction "25" (padded to 250), 2,250 ms is stored.
                        long currentTimeInMillis = new DateTime().getMillis();
                        synchronized (SYNC_LOCK) {
                            ComicKongApp.getInstance().putLong2(SERVER_TIME_KEY,
                                    serverTime - currentTimeInMillis + mills);
                        }

                        StorageUtils.logDebug("sync server time  TS time:" + (serverTime - currentTimeInMillis + mills));
                        StorageUtils.logDebug("check user login state ");
                        // With no user signed in, nothing happens after the offset is stored.
                        if (!AccountUtils.isLoggedIn()) {
                            StorageUtils.logDebug("user not longin , don't get sync");
                        } else {
                            StorageUtils.logDebug("user has login , ready to exec sync");
                            StorageUtils.logDebug("sync conflict");
                            // A given sync is prepared directly; without one, the repeating alarm
                            // is scheduled on a background thread.
                            if(absSync != null){
                                StorageUtils.logDebug("==========begin hanler conflict ");
                                absSync.prepare();
                                StorageUtils.logDebug("==========end handler conflict");
                            }else {
                                StorageUtils.logDebug("sync data no conflict");
                                ComicKongApp.getInstance().postToBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        StorageUtils.logDebug("exec sync service");
                                        SyncScheduler.scheduleRepeatingSync();
                                    }
                                });
                            }

                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On failure the previous offset stays in place and the same follow-up as
                        // on success still runs, so the sync does not wait on the time request.
                        if(error != null && error.networkResponse != null) {
                            StorageUtils.logDebug("server response error.desp==>" + error.getMessage() + "   error.errCode==>" + error.networkResponse.statusCode + "  error.request.header==>" + error.networkResponse.headers.toString());
                        }
                        StorageUtils.logDebug("server response error, start sync again");
                        if (!AccountUtils.isLoggedIn()) {
                            StorageUtils.logDebug("user not longin , don't get sync");
                        } else {
                            StorageUtils.logDebug("user has login , ready to exec sync");
                            StorageUtils.logDebug("sync conflict");
                            if(absSync != null){
                                StorageUtils.logDebug("==========begin hanler conflict ");
                                absSync.prepare();
                                StorageUtils.logDebug("==========end handler conflict");
                            }else {
                                StorageUtils.logDebug("sync data no conflict");
                                ComicKongApp.getInstance().postToBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        StorageUtils.logDebug("exec sync service");
                                        SyncScheduler.scheduleRepeatingSync();
                                    }
                                });
                            }

                        }
                    }
                }, null);
    }

    /**
     * Parses in UTC+8 and prints in the device zone. With pattern "HH:mm", input "08:00" on a
     * device set to UTC gives "00:00". Null is returned for empty input or text the input pattern
     * cannot parse.
     */
    public static String reformatDate(String dateString, String inputPattern,
                                      String outputPattern) {

        String outputDate = null;
        Date date = null;

        if (!TextUtils.isEmpty(dateString)) {
            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
            inputFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

            try {
                date = inputFormat.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
            outputFormat.setTimeZone(TimeZone.getDefault());

            if (date != null) {
                outputDate = outputFormat.format(date.getTime());
            }
        }

        return outputDate;
    }

    /**
     * Sets only hour 22 and minute 0, keeping today's date and the current seconds and millis: at
     * 13:45:12.345 it yields 22:00:12.345, in ISO form with the zone offset.
     */
    public static String getTodayAt22() {
        return new DateTime().withHourOfDay(22).withMinuteOfHour(0).toString();
    }

    /**
     * Like getTodayAt22 but for hour 8, and it also keeps the current seconds and millis.
     */
    public static String getTodayAt08() {
        return new DateTime().withHourOfDay(8).withMinuteOfHour(0).toString();
    }
}

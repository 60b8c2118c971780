/*
 * Syncs a user's reading records or favourites with the people API through Volley
 * JsonObjectRequests. Subclasses choose the resource through getSyncType and getDataKind and turn
 * entities into JSON; buildUrl joins these into people/<user id>/<resource>, with an optional
 * batch suffix. syncFromServer reads pages with GET, while insertBatch, deleteBatch, update and
 * delete POST with an If-Unmodified-Since header taken from the last sync time. Every request from
 * buildRequest hands its result to SyncCallback through ComicKongApp.postToBackground. Requests
 * sent through executeRequest share a tag made of the entity name and hashCode, so cancelRequests
 * on the same instance can drop them.
 */
package net.nornevo.reader.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.Logger2;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RecordSyncClient<A> {
    protected SyncType syncType;
    /**
     * Each page that syncFromServer asks for holds up to 50 items, sent as page_size.
     */
    public final int pageSize = 50;

    /**
     * Each path is the segment appended after people/<user id> to pick the synced resource.
     */
    public enum SyncType {
        Synchrodata_historybook("/readrecord"),
        Synchrodata_favoritebook("/favorite");

        private String path;

        SyncType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * BatchNull has a null path, so buildUrl adds nothing and the bare resource URL is used.
     */
    public enum BatchOp {
        Batchdelete("/batchdelete"),
        Batchcreate("/batchcreate"),
        BatchNull(null);

        private String path;

        BatchOp(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Each path is a form key followed by '='. The JSON array text is appended to it to make the
     * request body, for example records= followed by the array.
     */
    public enum DataKind {
        Records("records="),
        Favorites("favorites=");

        private String path;

        DataKind(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * A static variant that queues at IMMEDIATE priority and sets no tag, so cancelRequests never
     * reaches these requests.
     */
    public static void sendRequest(int method,
                                   String url,
                                   String params,
                                   SyncCallback callback,
                                   Map<String, String> headers) {
        if (!TextUtils.isEmpty(url)) {
            JsonObjectRequest request = buildRequest(method, url, params, callback, headers, true);
            ComicKongApp.getInstance().getRequestQueue().add(request);
        }
    }

    public static JsonObjectRequest buildRequest(int method, String url,
                                          final String params,
                                          final SyncCallback callback,
                                          final Map<String, String> headers,
                                          final boolean immediately) {
        // The JSON body argument is null because getBody below supplies the form body.
        return new JsonObjectRequest(method, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // Both outcomes are posted to the app's background runner, so SyncCallback
                        // methods run there rather than on Volley's delivery thread.
                        ComicKongApp.getInstance().postToBackground(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess(response);
                                    }
                                }
                        );
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError t) {
                        ComicKongApp.getInstance().postToBackground(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(t);
                                    }
                                }
                        );
                    }
                }) {
            @Override
            public byte[] getBody() {
                // The String body ("kind=[...]") goes out as given.
                try {
                    return params == null ? null : params.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // When the header map is null, Volley's default headers from super are used.
                return headers != null ? headers : super.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Request.Priority getPriority() {
                // immediately is true only from the static sendRequest; executeRequest passes
                // false, which gives LOW priority.
                return immediately ? Request.Priority.IMMEDIATE : Request.Priority.LOW;
            }
        };
    }

    protected abstract String serialize(A t);

    protected abstract JSONArray toJsonArray(List<A> t);

    protected abstract int getId(A t);

    protected abstract JSONArray toDeleteJsonArray(List<A> t);

    protected abstract SyncType getSyncType();

    protected abstract DataKind getDataKind();

    public abstract String getEntityName();

    /**
     * currentDate must be non-null. A null lastSyncDated, or a full (first) pull, sends
     * since=0. Both bounds are divided by 1000.0, so 1500 becomes 1.5.
     */
    public void syncFromServer(boolean full,
                               int index,
                               DateTime lastSyncDated,
                               DateTime currentDate,
                               SyncCallback callback) {
        StringBuilder builder = buildUrl(BatchOp.BatchNull);
        builder.append(ApiConfig.buildQuery(new String[0]));
        // A full pull asks for live records only; an incremental pull leaves the parameter out.
        builder.append(full ? "&is_deleted=0" : "");
        builder.append("&page_index=");
        builder.append(index);
        builder.append("&page_size=");
        builder.append(pageSize);
        builder.append("&since=");
        // Timestamps are sent in seconds
        builder.append(!full ? ((lastSyncDated != null ? lastSyncDated.getMillis() / 1000.0 : 0)) : 0);
        builder.append("&before=");
        // append(double) uses Double.toString. For example, a date of 1,700,000,000,000 ms is
        // written as 1.7E9, and a zero since is written as 0.0.
        builder.append(currentDate.getMillis() / 1000.0);
        Map<String, String> headers = new HashMap<>();
        // The token comes from AccountUtils.getToken, not from the current UserInfo.
        headers.put("Authorization", buildAuthHeader());

        Logger2.debug("----" + getEntityName() + " getSynDataUrl = ", builder.toString());
        // Code 0 is Volley's GET method, and no body is sent.
        executeRequest(0, builder.toString(), null,
                callback, headers,
                "SynchrodataFromServer url ");
    }

    /**
     * Formats dateTime as an HTTP date in GMT with English day and month names. For example,
     * millis 0 gives "Thu, 01 Jan 1970 00:00:00 GMT". The split keeps only the text before the
     * first '+'. dateTime must be non-null.
     */
    private Map<String, String> buildSyncHeaders(DateTime dateTime) {
        Map<String, String> headers = new HashMap<>();
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long time = dateTime.getMillis();
        headers.put("If-Unmodified-Since", format.format(new Date(time)).split("\\+")[0]);
        headers.put("Authorization", buildAuthHeader());
        return headers;
    }

    private String buildAuthHeader() {
        return "token " + AccountUtils.getToken();
    }

    /**
     * Skips null or empty lists, and also a null array from toJsonArray. Otherwise it POSTs (code
     * 1) the DataKind key plus the array to .../batchcreate.
     */
    public void insertBatch(List<A> list, DateTime lastSyncDate, SyncCallback callback) {
        if (list != null && !list.isEmpty()) {
            StringBuilder builder = buildUrl(BatchOp.Batchcreate).append(ApiConfig.buildQuery(new String[0]));
            JSONArray jsonArray = toJsonArray(list);
            if (jsonArray != null) {
                String params = getDataKind().getPath() + jsonArray;
                Map<String, String> headers = buildSyncHeaders(lastSyncDate);
                executeRequest(1, builder.toString(), params,
                        callback, headers,
                        "insertDataToServerByBatch url ");
            }
        }
    }

    public void insert(A t, DateTime lastSyncDate, SyncCallback callback) {
        StringBuilder builder = buildUrl(BatchOp.BatchNull).append(ApiConfig.buildQuery(new String[0]));
    }

    /**
     * Works like insertBatch, but targets /batchdelete and uses the subclass's toDeleteJsonArray
     * form of the list.
     */
    public void deleteBatch(List<A> list, DateTime lastSyncDate, SyncCallback callback) {
        if (list != null && !list.isEmpty()) {
            StringBuilder builder = buildUrl(BatchOp.Batchdelete)
                    .append(ApiConfig.buildQuery(new String[0]));
            JSONArray jsonArray = toDeleteJsonArray(list);
            if (jsonArray != null) {
                String params = getDataKind().getPath() + jsonArray;
                Map<String, String> headers = buildSyncHeaders(lastSyncDate);
                executeRequest(1, builder.toString(), params,
                        callback,
                        headers,
                        "deleteDataInServerByBatch url ");
            }
        }
    }

    /**
     * POSTs serialize(t) to the per-item URL; an empty serialization sends nothing. For example,
     * id 9 on favourites gives people/<user>/favorite/9 plus the query string.
     */
    public void update(A t, DateTime lastSyncDate, SyncCallback callback) {
        if (t != null) {
            StringBuilder builder = buildUrl(BatchOp.BatchNull)
                    .append("/")
                    .append(getId(t))
                    .append(ApiConfig.buildQuery(new String[0]));
            String params = serialize(t);
            if (!TextUtils.isEmpty(params)) {
                executeRequest(1,
                        builder.toString(),
                        params, callback,
                        buildSyncHeaders(lastSyncDate),
                        "updateDataToServer url ");
            }
        }
    }

    /**
     * Uses the same per-item URL as update, but POSTs with no body. Only the URL and the sync
     * headers go out.
     */
    public void delete(A t, DateTime lastSyncDate, SyncCallback callback) {
        if (t != null) {
            StringBuilder builder = buildUrl(BatchOp.BatchNull)
                    .append("/")
                    .append(getId(t))
                    .append(ApiConfig.buildQuery(new String[0]));
            String params = null;
            Map<String, String> headers = buildSyncHeaders(lastSyncDate);
            executeRequest(1, builder.toString(), params,
                    callback, headers,
                    "deleteDataInServer url ");
        }
    }

    /**
     * The tag parameter becomes a Volley marker only. The request's own Volley tag is the entity
     * name plus this instance's hashCode.
     */
    public void executeRequest(int method,
                               String url,
                               String params,
                               SyncCallback callback,
                               Map<String, String> headers,
                               String tag) {
        if (!TextUtils.isEmpty(url)) {
            JsonObjectRequest request = buildRequest(method, url, params, callback, headers, false);

            String volleyTag = getEntityName() + hashCode();
            request.setTag((Object) volleyTag);
            request.addMarker(tag);
            Logger2.debug("***volleyTag***", volleyTag);
            ComicKongApp.getInstance().getRequestQueue().add(request);
        }
    }

    public void cancelRequests() {
        String volleyTag = getEntityName() + hashCode();
        ComicKongApp.getInstance().getRequestQueue().cancelAll(volleyTag);
        Logger2.debug("**cancel tag**", volleyTag);
    }

    public interface SyncCallback {
        void onSuccess(JSONObject response);

        void onError(VolleyError error);
    }

    /**
     * The user id is read from AccountUtils on every call, so each URL uses whichever account is
     * current at that moment.
     */
    public StringBuilder buildUrl(BatchOp op) {
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.scheme)
                .append(ApiConfig.host)
                .append("/")
                .append(ApiConfig.peopleApiPath)
                .append("/people/")
                .append(AccountUtils.getUserIdString())
                .append(getSyncType().getPath());

        String batchPath = op.getPath();
        if (batchPath != null) {
            builder.append(batchPath);
        }
        return builder;
    }
}

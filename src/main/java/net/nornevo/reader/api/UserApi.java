/*
 * Sends the app's account requests (register, login, logout, profile reads and edits, password
 * changes, device push registration and notification settings) to the member API through Volley.
 * Each endpoint method builds a URL from buildBaseUrl plus a path and ApiConfig.commonParams,
 * fills form parameters and headers, and calls sendRequest. sendRequest wraps them in a
 * StringRequest from createRequest and adds it to the application's shared request queue. A
 * successful response reaches ResultCallback.onSuccess as the raw string, and a failure reaches
 * onComplete as an ApiResponse built by deliverResponse.
 */
package net.nornevo.reader.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.ErrorMessages;

/**
 * All members are static, so callers use the class only as a namespace. Authenticated calls send
 * an Authorization header of the form "token " plus the token.
 */
public class UserApi {

    /**
     * A private constructor stops anyone creating an instance.
     */
    private UserApi() {
    }

    /**
     * Sends the username under the "email" form key, so the server receives the value as an email.
     * The last argument to sendRequest becomes the request marker, and no tag is set.
     */
    public static void register(String username, String password, ResultCallback callback) {
        StringBuilder builder = buildBaseUrl().append("register");
        builder.append(ApiConfig.commonParams());
        Map<String, String> params = new HashMap<>();
        params.put("email", username);
        params.put("password", password);
        sendRequest(Request.Method.POST, builder.toString(), params, callback, null, "register url");
    }

    public static void login(String username, String password, ResultCallback callback) {
        StringBuilder builder = buildBaseUrl().append("login");
        builder.append(ApiConfig.commonParams());
        Map<String, String> params = new HashMap<>();
        params.put("email", username);
        params.put("password", password);
        sendRequest(Request.Method.POST, builder.toString(), params, callback, null, "login url");
    }

    /**
     * Only identity goes in the body. The caller's token goes in the Authorization header, with no
     * fallback to the stored token.
     */
    public static void logout(String token, String identity, ResultCallback callback) {
        StringBuilder builder = buildBaseUrl().append("logout");
        builder.append(ApiConfig.commonParams());
        Map<String, String> params = new HashMap<>();
        params.put("identity", identity);
        Map<String, String> head = new HashMap<>();
        head.put("Authorization", "token " + token);
        sendRequest(Request.Method.POST, builder.toString(), params, callback, head, "logout url");
    }

    /**
     * The user id is the whole path, so userId 42 gives ".../member/42" followed by the common
     * params. The request is a POST with no form parameters.
     */
    public static void getUserInfo(int userId, String token, ResultCallback callback) {

        StringBuilder builder = buildBaseUrl().append(userId);
        builder.append(ApiConfig.commonParams());
        Map<String, String> head = new HashMap<>();
        head.put("Authorization", "token " + token);
        sendRequest(Request.Method.POST, builder.toString(), null, callback, head, "UserInformation url");
    }


    public static void recoverPassword(String email, ResultCallback callback) {
        StringBuilder builder = buildBaseUrl().append("recover");
        builder.append(ApiConfig.commonParams());
        Map<String, String> params = new HashMap<>();
        params.put("username_or_email", email);
        sendRequest(Request.Method.POST, builder.toString(), params, callback, null, "findPassword url");
    }

    /**
     * Only the field named by opt is sent, matched without regard to case. An unknown opt leaves
     * the map empty, and an empty form is still posted to the same URL.
     */
    public static void modifyUserInfo(int userId, String token, String opt, String content, ResultCallback callback) {
        StringBuilder builder = buildBaseUrl().append(userId);
        builder.append(ApiConfig.commonParams());
        Map<String, String> head = new HashMap<>();
        head.put("Authorization", "token " + token);
        Map<String, String> params = new HashMap<>();
        if ("gender".equalsIgnoreCase(opt)) {
            params.put("gender", content);
        } else if ("password".equalsIgnoreCase(opt)) {
            params.put("password", content);
        } else if ("introduction".equalsIgnoreCase(opt)) {
            params.put("introduction", content);
        } else if ("nick_name".equalsIgnoreCase(opt)) {
            params.put("nick_name", content);
        }
        sendRequest(Request.Method.POST, builder.toString(), params, callback, head, "modifyUserInfo url");

    }

    /**
     * For userId 42 the path is ".../member/42/change_password", followed by the common query
     * params.
     */
    public static void modifyPassword(int userId, String token, String oldPassword, String newPassword, ResultCallback callback) {
        StringBuilder builder = buildBaseUrl().append(userId).append("/").append("change_password");
        builder.append(ApiConfig.commonParams());
        Map<String, String> head = new HashMap<>();
        head.put("Authorization", "token " + token);
        Map<String, String> params = new HashMap<>();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        sendRequest(Request.Method.POST, builder.toString(), params, callback, head, "modifyPassword url");
    }

    /**
     * Registers this device for push delivery. The Authorization header is added only when
     * userInfo is non-null; its token comes from userInfo when that is non-empty, otherwise from
     * the stored account token. User-Agent is always set.
     */
    public static void registerAod(Context context, String identity, UserInfo userInfo, ResultCallback callback) {
        Map<String, String> head = new HashMap<>();
        if (userInfo != null) {
            String token = getDefaultToken();
            if (!TextUtils.isEmpty(userInfo.token))
                token = userInfo.token;
            head.put("Authorization", "token " + token);
        }
        head.put("User-Agent", ApiConfig.getUserAgent(context));

        Map<String, String> params = new HashMap<>();
        params.put(ApiKeys.APP_NAME, ApiKeys.NORNEVO);
        // Stays an empty string if the package lookup fails, so the request still goes out with a
        // blank version.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put(ApiKeys.APP_VERSION, appVersion);
        params.put(ApiKeys.DEVICE_IDENTITY, identity);
        // The device identity is sent twice: once as given, and once with "nornevo" appended.
        // "abc" therefore becomes "abcnornevo".
        params.put(ApiKeys.IDENTITY, identity + ApiKeys.NORNEVO);
        // The registration id is the push client's id with "xiaomi_" in front of it.
        String appToken = ApiKeys.XIAOMI_PREFIX + MiPushClient.getRegId(context);
        params.put(ApiKeys.REGISTRATION_ID, appToken);
        ComicKongApp app = ComicKongApp.getInstance();
        try {
            // Reads the "UMENG_CHANNEL" meta-data value, but the result is not stored or sent.
            AppUtils.getApplicationInfo2(app).metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put(ApiKeys.APP_PLATFORM, ApiKeys.ANDROID);
        StringBuilder aodUrl = buildBaseUrl();
        aodUrl.append("aod").append(ApiConfig.commonParams());
        sendRequest(Request.Method.POST, aodUrl.toString(), params, callback, head, "registerAod url");
    }

    /**
     * Sends DELETE to ".../member/aod/<id>". If userInfo is null or its id is below 1, no request
     * is made and the callback is never called.
     */
    public static void unRegisterAod(Context context, UserInfo userInfo, ResultCallback callback) {
        if (userInfo != null) {
            Map<String, String> head = new HashMap<>();
            String token = getDefaultToken();
            if (!TextUtils.isEmpty(userInfo.token))
                token = userInfo.token;
            head.put("Authorization", "token " + token);
            head.put("User-Agent", ApiConfig.getUserAgent(context));

            if (userInfo.id >= 1) {
                StringBuilder urlBuilder = buildBaseUrl();
                urlBuilder.append("aod").append("/").append(userInfo.id).append(ApiConfig.commonParams());
                sendRequest(Request.Method.DELETE, urlBuilder.toString(), null, callback, head, "unRegisterAod url");
            }

        }

    }

    /**
     * Posts comic_update_switch as the string "true" or "false" to
     * ".../member/<id>/notificationsettings". As with unRegisterAod, a null user or an id below 1
     * sends nothing and leaves the callback unanswered.
     */
    public static void setPushNotification(Context context, boolean b, UserInfo userInfo, ResultCallback callback) {
        if (userInfo != null) {
            Map<String, String> params = new HashMap<>();
            params.put(ApiKeys.COMIC_UPDATE_SWITCH, b ? "true" : "false");
            Map<String, String> head = new HashMap<>();
            String token = getDefaultToken();
            if (!TextUtils.isEmpty(userInfo.token))
                token = userInfo.token;
            head.put("Authorization", "token " + token);
            head.put("User-Agent", ApiConfig.getUserAgent(context));
            if (userInfo.id >= 1) {
                StringBuilder urlBuilder = buildBaseUrl();
                urlBuilder.append(userInfo.id).append("/").append("notificationsettings").append(ApiConfig.commonParams());
                sendRequest(Request.Method.POST, urlBuilder.toString(), params, callback, head, "push notification url");
            }
        }
    }

    /**
     * An id of 0 sends nothing. With no current user the header map stays empty; because it is
     * non-null, it still replaces the request's default headers.
     */
    public static void resolveUserInfo(Context context, int id, ResultCallback callback) {
        if (id != 0) {
            UserInfo userInfo = AccountUtils.getCurrentUser();
            Map<String, String> head = new HashMap<>();
            if (userInfo != null) {
                String token = getDefaultToken();
                if (!TextUtils.isEmpty(userInfo.token))
                    token = userInfo.token;
                head.put("Authorization", "token " + token);
                head.put("User-Agent", ApiConfig.getUserAgent(context));
            }
            StringBuilder urlBuilder = buildBaseUrl();
            urlBuilder.append(id).append(ApiConfig.commonParams());
            sendRequest(Request.Method.GET, urlBuilder.toString(), null, callback, head, "resolveUserInfo url");
        }
    }

    /**
     * Success passes the raw response string straight to onSuccess. Errors go through
     * deliverResponse to onComplete, so each request ends in exactly one of the two callbacks. The
     * callback must be non-null.
     */
    public static StringRequest createRequest(int method, String url, final Map<String, String> params,
                                   final ResultCallback callback, final Map<String, String> head, boolean isImmediate,
                                   String tag) {
        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deliverResponse(callback, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A non-null head map is returned as the entire header set instead of being merged
                // with the defaults.
                return head != null ? head : super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A null params map defers to the base class. With non-null params the map is
                // form-encoded as the body.
                return params != null ? params : super.getParams();
            }

            @Override
            public Request.Priority getPriority() {
                // Priority is IMMEDIATE only when isImmediate is true; otherwise it is the base
                // class's default.
                return isImmediate ? Request.Priority.IMMEDIATE : super.getPriority();
            }

            @Override
            public String getBodyContentType() {
                // The form-encoded content type is declared for every method, including GET and
                // DELETE.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // A null tag leaves the request untagged.
        if (tag != null)
            stringRequest.setTag((Object) tag);
        return stringRequest;
    }

    /**
     * This overload always uses the base class's default priority.
     */
    public static StringRequest createRequest(int method, String url, final Map<String, String> params,
                                   final ResultCallback callback, final Map<String, String> head, String tag) {
        return createRequest(method, url, params, callback, head, false, tag);
    }

    // Wraps a Volley error, with its status code and UTF-8 body if present, for the callback.
    public static void deliverResponse(ResultCallback callback, VolleyError error) {
        // If the error has no networkResponse, statusCode stays 0 and body stays null. message is
        // set either way.
        ApiResponse response = new ApiResponse();
        response.error = error;
        response.message = ErrorMessages.getErrorMessage(error, ComicKongApp.getInstance());
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            response.statusCode = networkResponse.statusCode;
            if (networkResponse.data != null) {
                try {
                    response.body = new String(networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        callback.onComplete(response);
    }

    /**
     * Produces PROTOCOL + BASE_HOST + "/" + API_VERSION + "/member/". Callers append the path
     * segment and then the common params.
     */
    public static StringBuilder buildBaseUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(ApiConfig.PROTOCOL).append(ApiConfig.BASE_HOST).append("/").append(ApiConfig.API_VERSION)
                .append("/").append("member").append("/");
        return builder;
    }

    public static void sendRequest(int method, String url, final Map<String, String> params,
                                    final ResultCallback callback, final Map<String, String> head, boolean isPiriority,
                                    String shouldCacheKey, String tag) {
        // An empty or null URL drops the request silently, and no callback is called.
        if (!TextUtils.isEmpty(url)) {
            StringRequest request = createRequest(method, url, params, callback, head, isPiriority, tag);
            // The shouldCacheKey string is only attached as a Volley marker; it has no effect on
            // caching here.
            request.addMarker(shouldCacheKey);
            // The request runs on the application's shared queue, so callbacks are delivered on
            // that queue's delivery thread.
            ComicKongApp.getInstance().getRequestQueue().add(request);

        }
    }

    public static void sendRequest(int method, String url, final Map<String, String> params,
                                    final ResultCallback callback, final Map<String, String> head,
                                    String shouldCacheKey, String tag) {
        sendRequest(method, url, params, callback, head, false, shouldCacheKey, tag);
    }

    public static void sendRequest(int method, String url, final Map<String, String> params,
                                    final ResultCallback callback, final Map<String, String> head, String tag) {
        // Passes tag into the shouldCacheKey position and null as the tag. A call such as
        // register's therefore gives "register url" as the marker and sets no tag.
        sendRequest(method, url, params, callback, head, tag, null);
    }

    /**
     * Used by the push and profile methods as the fallback when the user's own token is empty.
     */
    public static String getDefaultToken() {
        return AccountUtils.getToken();
    }

    /**
     * Form field names and fixed values shared by the push registration and notification requests.
     */
    public static class ApiKeys {
        public static final String ID = "id";
        public static final String APP_NAME = "app_name";
        public static final String APP_VERSION = "app_version";
        public static final String DEVICE_IDENTITY = "device_identity";
        public static final String IDENTITY = "identity";
        public static final String DEVICE_TOKEN = "device_token";
        public static final String APP_PLATFORM = "app_platform";
        public static final String REGISTRATION_ID = "registration_id";
        public static final String XIAOMI_PREFIX = "xiaomi_";
        public static final String NORNEVO = "nornevo";
        public static final String ANDROID = "android";
        public static final String GLOBAL_SWITCH = "global_switch";
        public static final String COMIC_UPDATE_SWITCH = "comic_update_switch";
    }

    /**
     * A request calls onSuccess with the body on success, or onComplete with the error details on
     * failure; it does not call both.
     */
    public interface ResultCallback {
        void onSuccess(String result);

        void onComplete(ApiResponse response);
    }

    /**
     * deliverResponse sets error, statusCode, body and message (the error text shown to the user);
     * errorCode is left at its default.
     */
    public static class ApiResponse {
        public String body;
        public VolleyError error;
        public String message;
        public int errorCode;
        public int statusCode;
    }
}

/*
 * Turns an error object, in practice a Volley error, into user-facing text from string resources.
 * getErrorMessage checks for a timeout first, then server and auth failures (whose JSON body may
 * supply the text), then connectivity, and otherwise returns a generic text. describeError maps
 * each Volley type to its own resource and records analytics events for SSL and timeout errors.
 * Both methods are static and share no state.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import javax.net.ssl.SSLException;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;

public class ErrorMessages {

    /**
     * 获取错误信息
     */
    public static String getErrorMessage(Object error, Context ctx) {
        // Timeout is tested first, and it shows the server-down text rather than a timeout text.
        if (error instanceof com.android.volley.TimeoutError) {
            return ctx.getResources().getString(R.string.generic_server_down);
        } else if (isServerError(error)) {
            return getServerErrorMessage(error, ctx);
        } else if (isConnectivityError(error)) {
            return ctx.getResources().getString(R.string.no_internet);
        } else return ctx.getResources().getString(R.string.generic_error);
    }

    /**
     * 描述错误信息
     */
    public static String describeError(Object error, Context context) {
        Resources res = context.getResources();
        String errorMsg;
        // Checks run top to bottom and the first match wins. Since NoConnectionError extends
        // NetworkError, the NetworkError branch excludes it so that it reaches its own branch and
        // text.
        if (error instanceof SSLException) {
            // Only SSL and timeout errors record an analytics event, and the event is logged
            // against the app-wide instance rather than the given context.
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "sslError");
            errorMsg = res.getString(R.string.ssl_exception_error);
        } else if (error instanceof com.android.volley.TimeoutError) {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "timeout");
            errorMsg = res.getString(R.string.generic_server_timeout);
        } else if (error instanceof com.android.volley.ServerError) {
            errorMsg = res.getString(R.string.generic_server_down);
        } else if (error instanceof com.android.volley.AuthFailureError) {
            errorMsg = res.getString(R.string.auth_failed);
        } else if (error instanceof com.android.volley.NetworkError
                && !(error instanceof com.android.volley.NoConnectionError)) {
            errorMsg = res.getString(R.string.no_internet);
        } else if (error instanceof com.android.volley.NoConnectionError) {
            errorMsg = res.getString(R.string.no_network_connection);
        } else if (error instanceof com.android.volley.ParseError) {
            errorMsg = res.getString(R.string.parsing_failed);
        } else {
            errorMsg = res.getString(R.string.generic_error);
        }
        return errorMsg;
    }

    /**
     * Listing NoConnectionError adds no cases, since it already extends NetworkError.
     */
    private static boolean isConnectivityError(Object error) {
        return error instanceof com.android.volley.NetworkError ||
                error instanceof com.android.volley.NoConnectionError;
    }

    private static boolean isServerError(Object error) {
        return error instanceof com.android.volley.ServerError ||
                error instanceof com.android.volley.AuthFailureError;
    }

    /**
     * Only ServerError or AuthFailureError reach here, and both are VolleyError subclasses, so the
     * cast holds. With no response the text is generic. Statuses 401, 404 and 422 read the body,
     * and any other status, such as 500, gives the server-down text.
     */
    private static String getServerErrorMessage(Object error, Context ctx) {
        String msg = "";
        com.android.volley.VolleyError err = (com.android.volley.VolleyError) error;
        com.android.volley.NetworkResponse response = err.networkResponse;
        if (response != null) {
            switch (response.statusCode) {
                case 401:
                case 404:
                case 422:
                    try {
                        ObjectMapper obj = ComicKongApp.getInstance().getObjectMapper();
                        // The body is read as a UTF-8 JSON object of string values. For example,
                        // {"error":"Token expired"} yields "Token expired", while a valid object
                        // without an "error" key yields the exception's own message, which may be
                        // null.
                        String strToParse = new String(response.data, "UTF-8");
                        HashMap<String, String> keys = obj.readValue(strToParse,
                                obj.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                        if (keys != null && keys.containsKey("error")) {
                            msg = keys.get("error");
                        } else
                            msg = err.getMessage();
                    } catch (Exception e) {
                        // Any failure, such as a body that is not an object of string values,
                        // falls back to the exception's own message, or the generic text when it has none.
                        e.printStackTrace();
                        msg = err.getMessage() != null ? err.getMessage()
                                : ctx.getResources().getString(R.string.generic_error);
                    }
                    break;
                default:
                    msg = ctx.getResources().getString(R.string.generic_server_down);
                    break;
            }
        } else {
            msg = ctx.getResources().getString(R.string.generic_error);
        }

        return msg;
    }
}

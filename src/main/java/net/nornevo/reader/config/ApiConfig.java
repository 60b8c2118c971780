/*
 * Holds the server address and URL pieces as static fields, computed from system properties with
 * built-in defaults. reloadHost reads the host, the port and the other endpoints. reloadUrls then
 * derives every host and base-URL field from hostAddress, so the two must run in that order, as
 * loadHostConfig does. The class also builds the common query string and reads the app's version
 * and channel from the package manager.
 */
package net.nornevo.reader.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 服务器地址、路径与公共参数。
 * 主机是一项设置：系统属性 "nornevo.api.host" / "nornevo.api.port"，没有时用应用的默认主机。
 * 设置改变后调用 reloadHost() 再 reloadUrls()。
 */
public class ApiConfig {
    public static final String DEFAULT_HOST = "api.reader.example";
    public static final String DEFAULT_PORT = "80";

    /** 主机名与 主机名:端口 */
    public static String hostName;
    /**
     * Built by reloadHost: host h with port 8080 gives h:8080, while port 80 gives just h.
     */
    public static String hostAddress;
    /** 日志上传用的 S3 地址；为空时用 SDK 按区域给出的地址 */
    public static String s3Endpoint;
    /** 易查漫画网页阅读的地址（系统属性 "nornevo.yicha.url"），没有时用易查的主机 */
    public static String yichaUrl;

    public static String scheme = "http://";
    public static String apiHost;
    public static String host;
    public static String recommendHost;
    public static String comicApiPath = "v3";
    public static String animationApiPath = "v3";
    public static String commentApiPath = "v3";
    public static String peopleApiPath = "v3";
    public static String recommendApiPath = "recommend";
    public static String baseUrl;
    public static String apiPath = "";
    public static String apiVersion = "v3";

    /**
     * Copied from scheme when the class loads, so later changes to scheme do not reach PROTOCOL or
     * SCHEME.
     */
    public static String PROTOCOL = scheme;
    public static String SCHEME = scheme;
    public static String BASE_HOST;
    public static String HOST;
    public static String BASE_URL;
    public static String API_HOST;
    public static String API_VERSION = "v3";
    public static String API_PATH = "v3";
    public static String API_RESOURCES_PATH = "";
    public static String GZIP_RESPONSE = "v3";

    static {
        // Runs after every field initializer above it, so scheme is already set when the URLs are
        // built.
        loadHostConfig();
    }

    public static void loadHostConfig() {
        reloadHost();
        reloadUrls();
    }

    /** 阅读进程里同样从设置读取主机 */
    public static void loadViewerHostConfig() {
        reloadHost();
        reloadUrls();
    }

    public static void reloadHost() {
        hostName = System.getProperty("nornevo.api.host", DEFAULT_HOST);
        String port = System.getProperty("nornevo.api.port", DEFAULT_PORT);
        hostAddress = "80".equals(port) ? hostName : hostName + ":" + port;
        // There is no default here, so the field is null when the property is absent.
        s3Endpoint = System.getProperty("nornevo.s3.endpoint");
        yichaUrl = System.getProperty("nornevo.yicha.url", "http://yicha.cn");
    }

    public static void reloadUrls() {
        apiHost = hostAddress;
        host = hostAddress;
        recommendHost = hostAddress;
        BASE_HOST = hostAddress;
        baseUrl = scheme + hostAddress;
        API_HOST = scheme + hostAddress;
        HOST = scheme + hostAddress + "/";
        BASE_URL = scheme + hostAddress + "/";
    }

    /** 公共参数，以 "?" 开头，后面的参数用 "&" 接上 */
    public static String commonParams() {
        // This is constant text starting with ?, so later pairs can always be joined with &
        // without a check.
        return "?format=json&platform=android&language=zh-Hans";
    }

    /** 公共参数加上 "key=value" 形式的附加参数 */
    public static String buildQuery(String... params) {
        StringBuilder sb = new StringBuilder(commonParams());
        for (String param : params) {
            // Each parameter is appended as given, without encoding; buildQuery("page=2") yields
            // the common string followed by &page=2.
            sb.append("&").append(param);
        }
        return sb.toString();
    }

    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, version stays empty and the slash of the product token is
        // followed directly by the space.
        return "nornevo/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** 渠道号：清单里的 UMENG_CHANNEL，没有时为空 */
    public static String getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Any metadata value type is turned into text by String.valueOf, so a numeric channel
            // becomes its digits.
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** 下载服务取分页图片地址用的 HTTP 客户端 */
    public static HttpClient createHttpClient(Context context) {
        return new DefaultHttpClient();
    }

    /** 搜索联想词去掉首尾空白 */
    public static String formatTerm(String term) {
        // Null becomes the empty string, so callers never get null back.
        return term == null ? "" : term.trim();
    }
}

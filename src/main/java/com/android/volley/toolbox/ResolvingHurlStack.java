package com.android.volley.toolbox;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用自己的 HTTP 栈（放在 Volley 的包里）：http 请求的主机名先经 f 查出 IP（主机表、DNS 缓存、happy-dns），
 * 连到该 IP 并带上原来的 Host 头；查不到或已是 IP 时照常连接。
 */
public class ResolvingHurlStack extends HurlStack {

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        String host = url.getHost();
        if ("http".equals(url.getProtocol()) && !f.d(host)) {
            String ip = f.a(host);
            if (ip != null) {
                HttpURLConnection connection = super.createConnection(new URL(url.getProtocol(), ip, url.getPort(), url.getFile()));
                connection.setRequestProperty("Host", url.getPort() == -1 ? host : host + ":" + url.getPort());
                return connection;
            }
        }
        return super.createConnection(url);
    }
}

package com.android.volley.toolbox;

import android.text.TextUtils;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.local.AndroidDnsServer;

import java.io.IOException;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.database.BlackIpDb;
import net.nornevo.reader.database.DnsCacheDao;
import net.nornevo.reader.model.DNSCache;

import org.joda.time.DateTime;

/**
 * 应用自己的 DNS 帮助类（放在 Volley 的包里）。
 * 主机名 → IP 依次查：主机表 ConfiguredHosts，未过期的 DNS 缓存，happy-dns 解析（跳过黑名单 IP，结果存入缓存）。
 */
public class f {

    /** 查不到时返回 null */
    public static String a(String hostname) {
        String ip = ConfiguredHosts.ipOf(hostname);
        if (ip != null) {
            return ip;
        }
        ComicKongApp app = ComicKongApp.getInstance();
        int ttl = app.getInt2("dns_ttl", 600);
        DNSCache cache = DnsCacheDao.findByHostname(app, hostname);
        if (cache != null && !TextUtils.isEmpty(cache.ip) && cache.updateTime != null
                && cache.updateTime.plusSeconds(ttl).isAfterNow()) {
            return cache.ip;
        }
        try {
            DnsManager dns = new DnsManager(NetworkInfo.normal, new IResolver[]{AndroidDnsServer.defaultResolver(app)});
            for (String address : dns.query(hostname)) {
                if (!BlackIpDb.isBlocked(app, address)) {
                    DNSCache result = new DNSCache();
                    result.hostname = hostname;
                    result.ip = address;
                    result.updateTime = new DateTime();
                    DnsCacheDao.save(app, result);
                    return address;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cache != null ? cache.ip : null;
    }

    /** 是否已经是 IP 地址 */
    public static boolean d(String host) {
        return DnsManager.validIP(host);
    }

    /** 原样交回参数，不做任何解码 */
    public static String g(String s) {
        return s;
    }
}

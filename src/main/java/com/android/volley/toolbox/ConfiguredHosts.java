/*
 * Keeps one shared map from lower-cased host name to IP address. replaceAll fills it wholesale and
 * ipOf reads it, so lookups ignore case.
 */
package com.android.volley.toolbox;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.nornevo.reader.model.Host;

/**
 * 应用自己的主机表（放在 Volley 的包里）：服务器配置 "hosts" 下发的 主机名 → IP。
 */
public class ConfiguredHosts {
    private static final Map<String, String> ips = new ConcurrentHashMap<String, String>();

    /** 用新下发的主机表替换旧表 */
    public static void replaceAll(Set<Host> hosts) {
        ips.clear();
        for (Host host : hosts) {
            // Names that differ only by case collapse to one key, and the last one iterated keeps
            // its IP.
            ips.put(host.hostname.toLowerCase(Locale.US), host.ip);
        }
    }

    /** 表里没有时返回 null */
    static String ipOf(String hostname) {
        return ips.get(hostname.toLowerCase(Locale.US));
    }
}

/*
 * Pairs a hostname with an ip address. equals matches the ip exactly and the hostname ignoring
 * case, and isValid requires both to be non-empty.
 */
package net.nornevo.reader.model;

import android.text.TextUtils;

/**
 * DNS解析。
 * @see DNSCache
 */
public class Host {

    public String hostname;

    public String ip;

    @Override
    public String toString() {
        return "Host [hostname=" + hostname + ", ip=" + ip + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Host)) {
            return false;
        }
        Host host = (Host) o;

        // Two null hostnames count as equal. TextUtils.equals handles nulls, so a null ip equals
        // only another null ip.
        return (TextUtils.equals(ip, host.ip) && (hostname == null ? host.hostname == null : hostname.equalsIgnoreCase(host.hostname)));
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(ip) && !TextUtils.isEmpty(hostname);
    }
}

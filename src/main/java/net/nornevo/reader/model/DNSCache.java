/*
 * Plain record of a hostname's resolved ip and port, plus a ttl in seconds counted from
 * updateTime.
 */
package net.nornevo.reader.model;

import org.joda.time.DateTime;

/**
 * DNS解析。
 * @see Host
 */
public class DNSCache {

    public String hostname;

    public String ip;

    public int port;

    /**
     * 有效时长（秒）
     */
    public int ttl;

    /**
     * 上次更新时间
     */
    public DateTime updateTime;

}

package net.nornevo.reader.model;

import org.c.a.c_2;

/**
 * DNS解析。
 * @see Host
 */
public class DNSCache {

    /**
     * Pairs with Host. updateTime records when this entry was last refreshed.
     */
    public String hostname;

    public String ip;

    public int port;

    /**
     * 上次更新时间
     */
    public c_2 updateTime;

}

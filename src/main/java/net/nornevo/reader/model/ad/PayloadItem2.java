/*
 * Describes one downloadable payload; file's last path segment names the local copy, and inches is
 * null when absent.
 */
package net.nornevo.reader.model.ad;

import java.io.Serializable;

/*
 * 该条广告的有效载荷。
 */
public class PayloadItem2 implements Serializable {
    private static final long serialVersionUID = -8940943410230901745L;

    public String id;
    public String type;
    public long size;
    public String file;
    public String[] inches;
}

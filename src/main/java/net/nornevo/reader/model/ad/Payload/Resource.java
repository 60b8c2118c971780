/*
 * A payload resource; url is an entry path inside the payload zip.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;

public class Resource implements Serializable {
    public String id;
    public String type;
    public String url;
}

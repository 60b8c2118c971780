/*
 * Holds one ad entry from the server's JSON list; its controls decide when, and with which payload
 * files, the ad may be shown.
 */
package net.nornevo.reader.model.ad;

import java.io.Serializable;
import java.util.List;

public class AdItem2 implements Serializable {
    private static final long serialVersionUID = -3587965329262479596L;

    public String id;
    public String name;
    public String desc;
    public String dtCreated;
    public String policy;
    public List<Control2> controls;

}

package net.nornevo.reader.model.ad;

import java.io.Serializable;

/**
 * An ad picked for showing: the ad, the control that allows it now, its payload and the path of
 * the payload zip in the download folder.
 */
public class AdItemToShow implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String desc;
    public String dtCreated;
    public String policy;

    public String controlId;
    public String dtStart;
    public String dtEnd;
    public int enabled;

    public PayloadItem2 payload;

    public String payloadPath;
}

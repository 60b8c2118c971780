/*
 * Holds one schedule window of an ad: start and end strings, an enabled flag where zero means off,
 * and payloads.
 */
package net.nornevo.reader.model.ad;

import java.io.Serializable;
import java.util.List;

/*
 * 该条广告的控制属性。
 */
public class Control2 implements Serializable {
    private static final long serialVersionUID = 7230304748991045057L;

    public String id;
    public String dtStart;
    public String dtEnd;
    public int enabled;
    public List<PayloadItem2> payloads;
}

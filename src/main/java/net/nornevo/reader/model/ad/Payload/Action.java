/*
 * One entry of a payload's actions list, matched to layers by id.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;

public class Action implements Serializable {
    public String id;
    public String type;
    public ActionBehavior behavior;
}

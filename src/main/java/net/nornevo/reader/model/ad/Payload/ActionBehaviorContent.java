/*
 * Names the resource whose URL gives the folder the comic reader opens.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;

public class ActionBehaviorContent implements Serializable {
    public String type;
    public String resourceId; // resource_id
}

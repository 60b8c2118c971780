/*
 * Layer content; type decides whether resourceId or actionId is looked up in Body.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;

public class LayoutLayerContent implements Serializable {
    public String type;
    public String resourceId; // resource_id
    public String actionId; // action_id
}

/*
 * Says what an action does; type selects which of the other fields applies.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;

public class ActionBehavior implements Serializable {
    public String type;

    // jump_web
    public String jumpUrl;

    // jump_comicreader
    public ActionBehaviorContent content;
}

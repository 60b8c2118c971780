/*
 * Root result of parsing a payload's content.xml; layers refer to resources and actions by id, and
 * missing sections stay null.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;
import java.util.List;

/*
 * 元素尺寸都保存为原始整数。
 */
public class Body implements Serializable {
    private static final long serialVersionUID = -5231089272965172062L;

    public String version;
    public String type;
    public List<Layout> layouts;
    public List<Resource> resources;
    public List<Action> actions;
}

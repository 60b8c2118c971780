/*
 * One layer: frame holds two corner points, and content says what fills it.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;
import java.util.List;

public class LayoutLayer implements Serializable {
    public List<MyPoint> frame;
    public String contentMode; // content_mode
    public LayoutLayerContent content;
}

/*
 * One layout: its size and its layers in document order.
 */
package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;
import java.util.List;

public class Layout implements Serializable {
    public MyPoint size;
    public List<LayoutLayer> layers;
}

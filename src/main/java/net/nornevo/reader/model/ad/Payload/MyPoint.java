package net.nornevo.reader.model.ad.Payload;

import java.io.Serializable;

/**
 * A point of an ad payload layout ("{x,y}"); a layout's size keeps its width in x and its height
 * in y.
 */
public class MyPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public MyPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

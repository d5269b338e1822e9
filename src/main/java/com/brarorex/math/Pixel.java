package com.brarorex.math;

import java.io.Serializable;

/**
 * An immutable point (or pair of sizes); the values are truncated to short.
 */
public final class Pixel implements Serializable {
    static final long serialVersionUID = 10112014L;
    public final short x, y;

    public Pixel(float x, float y) {
        this.x = (short) x;
        this.y = (short) y;
    }
}

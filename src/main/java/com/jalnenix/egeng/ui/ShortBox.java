/*
 * Mutable box of short fields: left, top, width, height and a vertical offset.
 */
package com.jalnenix.egeng.ui;

public final class ShortBox {
    public short left;
    public short top;
    public short width;
    public short height;
    public short yOffset;
}

package com.jalnenix.egeng.ui;

public final class ShortBox {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short flags;
}

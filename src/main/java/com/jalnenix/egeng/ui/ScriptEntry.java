/*
 * A record read from a BitStream: a kind number and its payload stream. The no-argument form
 * builds kind 2 over new BitStream(128).
 */
package com.jalnenix.egeng.ui;

public final class ScriptEntry {
    int kind;
    BitStream payload;

    public ScriptEntry(int type, boolean flag) {
        this(type, new BitStream(flag));
    }

    public ScriptEntry() {
        this(2, new BitStream(128));
    }

    public ScriptEntry(int type, byte[] data) {
        this(type, new BitStream(data));

    }

    public ScriptEntry(int type, BitStream buf) {
        this.kind = type;
        this.payload = buf;
    }
}

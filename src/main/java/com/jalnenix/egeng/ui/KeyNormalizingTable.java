package com.jalnenix.egeng.ui;

import java.util.Hashtable;

/** Hashtable that normalizes its keys. */
public final class KeyNormalizingTable extends Hashtable {
    public final boolean containsKey(Object key) {
        return super.containsKey(Engine.normalizePath((String)key));
    }

    public final Object get(Object key) {
        return super.get(Engine.normalizePath((String)key));
    }

    public final Object put(Object key, Object value) {
        return super.put(Engine.normalizePath((String)key), value);
    }

    public final Object remove(Object key) {
        return super.remove(Engine.normalizePath((String)key));
    }
}

/*
 * A Hashtable whose lookups, inserts and removals first pass the key through
 * WidgetLayout.normalizePath, so keys that normalize alike share one entry. Keys must be Strings,
 * or the cast throws ClassCastException.
 */
package com.jalnenix.egeng.ui;

import java.util.Hashtable;

/** Hashtable that normalizes its keys. */
public final class KeyNormalizingTable extends Hashtable {
    public final boolean containsKey(Object key) {
        return super.containsKey(WidgetLayout.normalizePath((String)key));
    }

    public final Object get(Object key) {
        return super.get(WidgetLayout.normalizePath((String)key));
    }

    public final Object put(Object key, Object value) {
        return super.put(WidgetLayout.normalizePath((String)key), value);
    }

    public final Object remove(Object key) {
        return super.remove(WidgetLayout.normalizePath((String)key));
    }
}

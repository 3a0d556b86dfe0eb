/*
 * A Hashtable whose put first passes the value, cast to an Object array, together with its String
 * key to WidgetLayout.setName.
 */
package com.jalnenix.egeng.ui;

import java.util.Hashtable;

public final class ResourceTable extends Hashtable {
  public final Object put(Object key, Object value) {
    WidgetLayout.setName((Object[]) value, (String) key);
    return super.put(key, value);
  }
}

/*
 * Stores base plus the given index as a string resource under name; null name skips it.
 */
package com.jalnenix.egeng.ui;

public final class IndexedValue
{
    private final String name;

    private final int base;

    IndexedValue(String name, int base)
    {
	this.name = name;
	this.base = base;
    }

    public final void apply(int index)
    {
	if (name != null)
	    WidgetLayout.putResource(name, Integer.toString(base + index));
    }
}

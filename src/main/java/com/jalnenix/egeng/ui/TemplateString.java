/*
 * Resolves a resource name holding one {key} placeholder, filled from the shared table at each
 * evaluation; e.g. "icon_{s}.png" with s mapped to "on" looks up "icon_on.png". Only the first
 * brace pair counts.
 */
package com.jalnenix.egeng.ui;

import java.util.Hashtable;

final class TemplateString
	extends Expression
{
	private String prefix, key, suffix;
	private Hashtable values;

	public TemplateString(String str, Hashtable data)
	{
		this.values = data;

		int p = str.indexOf('{');
		int q = str.indexOf('}');

		if (p >= 0)
		{
			prefix = str.substring(0, p);
			suffix = q < str.length() ? str.substring(q + 1) : "";
			key = str.substring(p + 1, q);
		}
		else prefix = str;
	}

	public final Object evaluate()
	{
		return key != null ?
			WidgetLayout.getResourceObject(prefix+values.get(key)+suffix) :
			WidgetLayout.getResourceObject(prefix);
	}

	public final String toString()
	{
		return prefix + (key == null ? "" : "{"+key+"}"+suffix);
	}
}

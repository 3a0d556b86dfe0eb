/*
 * Lays out and paints the root's first child inside the root's border insets, drawing the
 * inherited row decoration beneath it.
 */
package com.jalnenix.egeng.ui;

public final class SingleChildLayout
	extends TeaserRow
{
	int columnSpan = 0;

	public SingleChildLayout(int columnSpan)
	{
		this.columnSpan = columnSpan;
	}

	public final boolean growsAlong(Object[] root, boolean vertical)
	{
		return WidgetLayout.growsAlong(WidgetLayout.getChild(root, 0), vertical);
	}

	public final int getLayoutPass(Object[] root)
	{
		return WidgetLayout.getLayoutPass(WidgetLayout.getChild(root, 0));
	}

	public final void setBounds(Object[] root, int x, int y, int width, int height)
	{
		WidgetLayout.setX(root, x);
		WidgetLayout.setY(root, y);

		int flags = WidgetLayout.getFlags(root);
		int[] insets = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(flags)];

		int xx = x + insets[0], yy = y + insets[1];

		Object[] cell = WidgetLayout.getChild(root, 0);

		// With an unchanged size only the child's position moves to the inset origin; otherwise
		// the child gets the inner area, e.g. width 100 with left and right insets of 4 becomes
		// 92.
		if (WidgetLayout.getWidth2(root) == width && WidgetLayout.getHeight2(root) == height)
		{
			WidgetLayout.setBounds(cell, xx, yy, WidgetLayout.getWidth2(cell), WidgetLayout.getHeight2(cell));
			return;
		}

		WidgetLayout.setBounds(cell, xx, yy, width - insets[0] - insets[2], height - insets[1] - insets[3]);

		WidgetLayout.setWidth(root, width);
		WidgetLayout.setHeight(root, height);
	}

 	public final void paint(Object[] root, GraphicsContext gr)
	{
		// Without a graphics context nothing is drawn, not even the row.
		if (gr == null) return;
		renderRow(root, gr);
		WidgetLayout.render(WidgetLayout.getChild(root, 0), gr);
	}
}

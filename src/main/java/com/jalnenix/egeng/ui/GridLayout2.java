/*
 * Lays out rows of cells as a table. The constructor lifts the children of nested groups of base
 * types 5 to 7 into the layout; setBounds derives shared column widths from every row, shrinks
 * them toward their wanted widths when the table is too wide, then lays each row out twice, first
 * at an equal height share and then at the height that row reported.
 */
package com.jalnenix.egeng.ui;

import java.util.Vector;

/**
 * A grid layout whose columns can have different widths.
 */
public final class GridLayout2 extends TeaserRow
{
    /**
     * Share of the offered width the table may use, clamped to 1..100, so 150 becomes 100 and 0
     * becomes 1.
     */
    private int percent = 100;

    public GridLayout2(Object[] base, int maxPercent)
    {
	percent = Math.max(1, Math.min(100, maxPercent));

	// Flatten nested groups into the children of this layout
	Object[][] container = WidgetLayout.getChildArray(base);
	Vector unnestedChildren = new Vector(container.length);
	int i = 0;
	for (; i < container.length; i++)
	{
	    switch (WidgetLayout.getBaseType(container[i]))
	    {
		case 5:
		case 6:
		case 7:
		{
		    Object[][] subChildren = WidgetLayout.getChildArray(container[i]);
		    // Each lifted child takes the group's type and gets base as its parent, so it is
		    // handled like a direct child.
		    int type = WidgetLayout.getType(container[i]);
		    for (int j = 0; j < subChildren.length; j++){
			WidgetLayout.setType(subChildren[j], type);
			unnestedChildren.addElement(subChildren[j]);
			WidgetLayout.setParent(subChildren[j], base);
		    }
		    break;
		}
		default:
		    unnestedChildren.addElement(container[i]);
	    }
	}
	WidgetLayout.setChildren(base, unnestedChildren);
    }

    public boolean growsAlong(Object[] base, boolean vertical)
    {
	Object[][] children = WidgetLayout.getChildArray(base);
	// True as soon as any child grows along the axis; no children gives false.
	for (int i = 0; i < children.length; i++)
	    if (WidgetLayout.growsAlong(children[i], vertical))
		return true;
	return false;
    }


    public int getLayoutPass(Object[] base)
    {
	// Minimum pass over the children, never above 2; with no children the result is 2.
	int flags = 2;
	Object[][] children = WidgetLayout.getChildArray(base);
	for (int i = 0; i < children.length;)
	    flags = Math.min(flags, WidgetLayout.getLayoutPass(children[i++]));
	return flags;
    }


    public void setBounds(Object[] base, int x, int y, int w, int h)
    {
	Object[][] children = WidgetLayout.getChildArray(base);
	int[] border = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(base))];

	WidgetLayout.setX(base, x);
	WidgetLayout.setY(base, y);

	// size unchanged: only move the rows
	if (WidgetLayout.getWidth2(base) == w && WidgetLayout.getHeight2(base) == h)
	{
	    int cx = x + border[0];
	    int cy = y + border[1];

	    for (int k = 0, width; k < children.length;)
	    {
		width = WidgetLayout.getWidth2(children[k]);
		int height  = WidgetLayout.getHeight2(children[k]);
		WidgetLayout.setBounds(children[k], cx, cy, width, height);
		cy += height;
		++k;
	    }

	    return;
	}

	// layout
	w = (w * percent) / 100;
	int numRows = children.length;
	// At least one row is needed; the column count is the sum of the first row's column spans.
	Object[][] firstRowCells = WidgetLayout.getChildArray(children[0]);
	int numColumns = 0;
	for (int k = 0; k < firstRowCells.length;)
	    numColumns += ((SingleChildLayout)firstRowCells[k++][WidgetLayout.HANDLER]).columnSpan;
	w -= (border[0] + border[2]);
	h -= (border[1] + border[3]);

	final int[]	columnWidths	= new int[numColumns],
		    wantedWidths	= new int[numColumns];
	// First guess splits the inner height evenly, e.g. 300 across 4 rows gives 75.
	int cellHeight = h / numRows;

	// Compute the column widths over all rows.
	for (int rowNo = 0; rowNo < numRows; rowNo++)
	{
	    WidgetLayout.setBounds(children[rowNo], x + border[0], y + border[1] + rowNo * cellHeight, w, cellHeight);

	    // Compute the width and wanted width of each column.
	    Object[][] rowCells = WidgetLayout.getChildArray(children[rowNo]);
	    for (int columnNo = 0, cellNo = 0; cellNo < rowCells.length;)
	    {
		SingleChildLayout constraint = (SingleChildLayout)rowCells[cellNo][WidgetLayout.HANDLER];
		int currentWidth = WidgetLayout.getWidth2(rowCells[cellNo]);
		int[] inset = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(rowCells[cellNo]))];
		// A cell could be as wide as its first child plus the cell's own left and right insets.
		int possibleWidth = inset[0] + inset[2] + WidgetLayout.getWidth2(WidgetLayout.getChild(rowCells[cellNo], 0));
		++cellNo;

		// only cells spanning a single column determine the column widths
		if (constraint.columnSpan == 1)
		{
		    columnWidths[columnNo] = Math.max(columnWidths[columnNo], possibleWidth > currentWidth ? possibleWidth : currentWidth);
		    // Only cells whose layout pass is 2 raise the wanted width.
		    if (constraint.getLayoutPass(rowCells[cellNo - 1]) == 2)
			wantedWidths[columnNo] = Math.max(wantedWidths[columnNo], possibleWidth);
		}
		columnNo += constraint.columnSpan;
	    }
	}

	// Adjust row width to the column widths.
	int realWidth = w;
	int[] postInset = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(children[0]))];
	// Both totals start from the table border plus the first row's side insets, then add column
	// widths and wanted widths.
	int forcedWidth = w = border[0] + border[2] + postInset[0] + postInset[2];
	for (int i = 0; i < columnWidths.length;)
	{
	    w += columnWidths[i];
	    forcedWidth += wantedWidths[i];
	    ++i;
	}

	// if the row is too wide but the wanted widths fit, shrink the columns proportionally
	if (forcedWidth <= realWidth + (border[0] + border[2]) && w > realWidth + border[0] + border[2])
	{
	    int idealAlignedWidth = realWidth - forcedWidth;
	    int overflowSize = w - forcedWidth;
	    w = (border[0] + border[2]) + (postInset[0] + postInset[2]);
	    for (int i = 0; i < columnWidths.length;)
	    {
		int previousReserve = columnWidths[i] - wantedWidths[i];
		// Each column keeps its wanted width plus its surplus scaled by the room left: real width
		// 100, widths 60 and 60, wanted 20 and 30, zero insets give 20 + 40*50/70 = 48 and 30 +
		// 30*50/70 = 51.
		columnWidths[i] = wantedWidths[i] + previousReserve * idealAlignedWidth / overflowSize;
		w += columnWidths[i++];
	    }
	}

	for (int rowNo = 0, rowY = y + border[1]; rowNo < numRows; rowNo++)
	{
	    GridLayout layout = (GridLayout)children[rowNo][WidgetLayout.HANDLER];
	    layout.layoutSized(children[rowNo], x + border[0], rowY, columnWidths, cellHeight);
	    rowY += cellHeight;
	}
	int height = 0;

	// second pass with the row heights computed by the first
	for (int rowNo = 0, rowY = y + border[1]; rowNo < numRows; rowNo++)
	{
	    GridLayout layout = (GridLayout)(children[rowNo][WidgetLayout.HANDLER]);
	    layout.layoutSized(children[rowNo], x + border[0], rowY, columnWidths, layout.maxHeight);
	    rowY += layout.maxHeight;
	    height += layout.maxHeight;
	}

	// The stored width is the computed column total with insets, not the offered width; the height
	// is the sum of row heights plus top and bottom border.
	WidgetLayout.setWidth(base, w);
	WidgetLayout.setHeight(base, height + border[1] + border[3]);
    }
}

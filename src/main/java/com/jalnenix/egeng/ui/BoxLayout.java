/*
 * Lays out the children of a box widget in one column or one row and moves focus between them. The
 * box's state holds the focused child index, -1 while the box is unfocused and -2 while it has
 * focus but no selected child. focusNext, childFocused, clearFocus and handleKey all read and
 * write that state through WidgetLayout. setBounds sizes children row by row, grouped by layout
 * pass, then places them along the axis with the stored alignment. With a template, focus follows
 * the template and every child shares it.
 */
package com.jalnenix.egeng.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoxLayout
	implements Scrollable
{
	/**
	 * maxWidth and maxHeight hold the largest cell size from the last full setBounds pass and give
	 * every cell its cross-axis size.
	 */
	private int maxWidth, maxHeight, alignment;
	private Object[] children, template;
	/**
	 * In template mode focus moves through the template alone, and propagateFocus then gives every
	 * child focus too.
	 */
	private boolean hasTemplate;
	private String[] names;

	public BoxLayout(Object[] children, Vector ext)
	{
		this(children, ext, null, null);
	}

	/**
	 * The starting alignment is LEFT for a vbox and TOP otherwise, one of the defaults
	 * setAlignment accepts for each box kind.
	 */
	public BoxLayout(Object[] children, Vector ext, String[] names, Object[] tmpl)
	{
		this.children = children;
		this.names = names;
		hasTemplate = tmpl != null;
		template = tmpl;
		// 8209 is the vbox widget type
		alignment = WidgetLayout.getType(children) == WidgetLayout.T_VBOX ? Graphics.LEFT : Graphics.TOP;
		initialize(children, ext);
	}

	/**
	 * Codes depend on the box kind: a vbox takes l, c or r for horizontal placement, any other box
	 * takes t, c, b or bl for vertical placement, and anything else raises ScriptError.
	 */
	public final void setAlignment(String value)
	{
		if (WidgetLayout.getType(children) == WidgetLayout.T_VBOX)
		{
			if ("l".equals(value)) alignment = Graphics.LEFT;
			else if ("c".equals(value)) alignment = Graphics.HCENTER;
			else if ("r".equals(value)) alignment = Graphics.RIGHT;
			else throw new ScriptError(0, "invalid alignment in vbox: " + value);
		}
		else
		{
			if ("t".equals(value)) alignment = Graphics.TOP;
			else if ("c".equals(value)) alignment = Graphics.VCENTER;
			else if ("b".equals(value)) alignment = Graphics.BOTTOM;
			else if ("bl".equals(value)) alignment = Graphics.BASELINE;
			else throw new ScriptError(0, "invalid alignment in hbox: " + value);
		}
	}

	/**
	 * The child list and each child's parent link are registered before any focus step runs.
	 */
	private void initialize(Object[] cont, Vector cells)
	{
		WidgetLayout.setChildren(cont, cells);

		int len = cells.size();
		for (int i = 0; i < len; i ++) WidgetLayout.setParent((Object[])cells.elementAt(i), cont);

		if (cells.size() > 0)
		{
			// An unfocused box (-1) stays unfocused; otherwise state -2 makes the first focusNext
			// scan for an interactive child, and the second call, without wrap, then goes into
			// whichever child was selected.
			if (WidgetLayout.getState(cont) != -1)
			{
				WidgetLayout.setState(cont, -2);
				focusNext(cont, true, true);
				focusNext(cont, true, false);
			}
		}
	}

	/**
	 * An empty box counts as focusable; otherwise at least one child must be interactive.
	 */
	public final boolean isFocusable(Object[] root)
	{
		for (int i = 0, q = getChildCount(); i < q; i ++)
			if (WidgetLayout.isInteractive(WidgetLayout.getChild(root, i))) return true;

		if (getChildCount() == 0) return true;
		return false;
	}

	/**
	 * The parent is told only on the change from -1, so a focus move inside an already focused box
	 * does not travel further up.
	 */
	public final void childFocused(Object[] root, Object[] child)
	{
		int old_sel, sel = old_sel = WidgetLayout.getState(root);

		if (hasTemplate)
		{
			propagateFocus(root);
			WidgetLayout.setState(root, WidgetLayout.indexOfChild(root, template));
			if (old_sel == -1) WidgetLayout.childFocused(WidgetLayout.getParent(root), root);
			return;
		}

		// A null child means no child was named, so the first child that accepts focus in forward
		// order is chosen.
		if (child != null) sel = WidgetLayout.indexOfChild(root, child);
		else
		{
			focusNext(root, true, false);
			sel = WidgetLayout.getState(root);
		}

		if (old_sel == sel) return;

		if (old_sel >= 0) WidgetLayout.clearFocus(WidgetLayout.getChild(root, old_sel));
		WidgetLayout.setState(root, sel);

		if (old_sel == -1) WidgetLayout.childFocused(WidgetLayout.getParent(root), root);
	}

	public final void clearFocus(Object[] root)
	{
		int old_sel = WidgetLayout.getState(root);
		// In template mode every child holds focus, so every child is cleared, not only the
		// selected one.
		if (hasTemplate)
			for (int i = 0, q = getChildCount(); i < q; i ++) WidgetLayout.clearFocus(WidgetLayout.getChild(root, i));
		if (old_sel >= 0)
		{
			WidgetLayout.clearFocus(WidgetLayout.getChild(root, old_sel));
			WidgetLayout.setState(root, -1);
			WidgetLayout.revealFocus(root);
		}
	}

	private void propagateFocus(Object[] root)
	{
		for (int i = 0, q = getChildCount(); i < q; i ++)
			WidgetLayout.focusElement(WidgetLayout.getChild(root, i), true, false);
	}

	// base type 18 lays children out in a row, 17 in a column
	private final int getRowStride()
	{
		return WidgetLayout.getBaseType(children) == 18 ? 1 : getChildCount();
	}

	/**
	 * For a column (base type 17) each row holds one child; for a row box one row holds every
	 * child, so rows times columns equals the child count.
	 */
	private final int getColumnStride()
	{
		return WidgetLayout.getBaseType(children) == 17 ? 1 : getChildCount();
	}

	private final int getChildCount()
	{
		return WidgetLayout.getChildren(children).size();
	}

	/**
	 * The selection moves only when the child accepts focus, and the old child is cleared first so
	 * at most one child is selected.
	 */
	private static boolean tryFocus(Object[] root, Object[] child, int childIndex, boolean fwd, boolean wrap)
	{
		if (WidgetLayout.focusElement(child, fwd, wrap))
		{
			int old_sel = WidgetLayout.getState(root);
			if (old_sel >= 0) WidgetLayout.clearFocus(WidgetLayout.getChild(root, old_sel));
			WidgetLayout.setState(root, childIndex);
			return true;
		}
		return false;
	}

	/**
	 * Returns true when focus ends up in this box. Only the first interactive child in the scan
	 * direction is tried; if it refuses, no later child is attempted.
	 */
	public final boolean focusNext(Object[] root, boolean fwd, boolean wrap)
	{
		if (hasTemplate)
		{
			if (WidgetLayout.focusElement(template, fwd, wrap))
			{
				propagateFocus(root);
				WidgetLayout.setState(root, WidgetLayout.indexOfChild(root, template));
				return true;
			}
			return false;
		}

		int sel = WidgetLayout.getState(root);

		// children of type 19 never take the focus
		if (sel >= 0) return WidgetLayout.focusElement(WidgetLayout.getChild(root, sel), fwd, wrap);
		else if (fwd) for (int i = 0, q = getChildCount(); i < q; i ++)
		{
			Object[] child = WidgetLayout.getChild(root, i);
			if (!WidgetLayout.isInteractive(child)) continue;
			if (WidgetLayout.getType(child) == 19) continue;
			return tryFocus(root, child, i, fwd, wrap);
		}
		else for (int i = getChildCount() - 1; i >= 0; i--)
		{
			Object[] child = WidgetLayout.getChild(root, i);
			if (!WidgetLayout.isInteractive(child)) continue;
			if (WidgetLayout.getType(child) == 19) continue;
			return tryFocus(root, child, i, fwd, wrap);
		}
		// Reached when no child qualifies: an empty box keeps focus itself with state -2, while a
		// box of only non-interactive children refuses it.
		if (getChildCount() == 0)
		{
			WidgetLayout.setState(root, -2);
			return true;
		}
		else return false;
	}

	public final boolean growsAlong(Object[] root, boolean vertical)
	{
		for (int i = 0, q = getChildCount(); i < q; i ++)
			if (WidgetLayout.growsAlong(WidgetLayout.getChild(root, i), vertical)) return true;
		return false;
	}

	public final int getLayoutPass(Object[] root)
	{
		return 1;
	}

	/**
	 * Keys go first to the selected child; arrow keys along the box axis then move the selection,
	 * and other keys, or a move past either end, return false so the parent can act on them.
	 */
	public final boolean handleKey(Object[] root, int keyCode, int action)
	{
		int sel = WidgetLayout.getState(root);

		if (sel >= 0)
		{
			boolean ret = WidgetLayout.handleAction(WidgetLayout.getChild(root, sel), keyCode, action);
			// In template mode the child's answer is final, so arrows never move the selection.
			if (hasTemplate || ret) return ret;
		}

		if (sel == -2 || sel == -1) return false;

		boolean vbox = WidgetLayout.isVertical(root);

		int dir;
		// Up in a vbox or left in an hbox searches backward for the nearest interactive child,
		// down or right searches forward; dir ends as that index or -1.
		if (vbox && action == /* UP */ Canvas.UP || !vbox && action == /* LEFT */ Canvas.LEFT)
		{
			dir = -1;

			for (int i = sel - 1; i >= 0; i--)
			{
				if (WidgetLayout.isInteractive(WidgetLayout.getChild(root, i)))
				{
					dir = i;
					break;
				}
			}
		}
		else if (vbox && action == /* DOWN */ Canvas.DOWN || !vbox && action == /* RIGHT */ Canvas.RIGHT)
		{
			dir = -1;

			for (int i = sel + 1, q = getChildCount(); i < q; i ++)
			{
				if (WidgetLayout.isInteractive(WidgetLayout.getChild(root, i)))
				{
					dir = i;
					break;
				}
			}
		}
		else return false;

		if (dir != -1)
		{
			// The child is asked with the key's direction and wrap on; if it refuses, the
			// selection stays, yet the key still counts as handled.
			if (WidgetLayout.focusElement(WidgetLayout.getChild(root, dir),
				vbox && action == /* DOWN */ Canvas.DOWN || !vbox && action == /* RIGHT */ Canvas.RIGHT, true))
			{
				WidgetLayout.clearFocus(WidgetLayout.getChild(root, sel));
				WidgetLayout.setState(root, dir);
			}
			WidgetLayout.revealFocus(root);
			return true;
		}
		else return false;
	}

	public final void paint(Object[] root, GraphicsContext gr)
	{
		// Any state other than -1, including -2, paints the border in its editing form.
		boolean editing = WidgetLayout.getState(root) != -1;

		int flags;
		if ((flags = WidgetLayout.getFlags(root)) > 0)
			WidgetLayout.paintBorder(flags, editing, WidgetLayout.getX(root), WidgetLayout.getY(root),
				WidgetLayout.getWidth2(root), WidgetLayout.getHeight2(root), gr);

		for (int i = 0, q = getChildCount(); i < q; i ++)
		{
			WidgetLayout.render(WidgetLayout.getChild(root, i), gr);
		}
	}

	public final void setLabel(Object[] root, String text) {}

	public final String getLabel(Object[] root)
	{
		return "";
	}

	public final String getItem(int index)
	{
		return names == null ? null : names[index];
	}

	public final void setItem(int index, String string)
	{
		if (names == null) names = new String[3];
		names[index] = string;
	}

	/**
	 * With an unchanged size the box only translates: every child moves by the offset between the
	 * new and old origin, so a move from x 10 to x 25 shifts each child 15 right without relayout.
	 */
	public final void setBounds(Object[] root, int x, int y, int width, int height)
	{
		if (WidgetLayout.getWidth2(root) == width && WidgetLayout.getHeight2(root) == height)
		{
			int tx = x - WidgetLayout.getX(root);
			int ty = y - WidgetLayout.getY(root);

			for (int i = 0, q = WidgetLayout.getChildren(root).size(); i < q; i ++)
			{
				Object[] child = WidgetLayout.getChild(root, i);
				WidgetLayout.setBounds(child, WidgetLayout.getX(child) + tx, WidgetLayout.getY(child) + ty,
					WidgetLayout.getWidth2(child), WidgetLayout.getHeight2(child));
			}

			WidgetLayout.setX(root, x);
			WidgetLayout.setY(root, y);
			return;
		}

		WidgetLayout.setX(root, x);
		WidgetLayout.setY(root, y);

		int flags = WidgetLayout.getFlags(root);

		// insets are left, top, right, bottom; na is the inner height still free and nm the inner
		// width.
		int[] insets = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(flags)];
		int na, ma = na = height - (insets[1] + insets[3]);
		int nm = width - (insets[0] + insets[2]);

		// Rows are grouped by their highest layout pass, 2 down to 0; at each depth fixed rows get
		// all the height left at the start of that depth (ma), then growable rows share what
		// remains.
		for (int depth = 2; depth >= 0; --depth)
		{
			ma = na;

			for (int j = 0, r = getRowStride(); j < r; j ++)
			{
				if (getRowMax(root, j) == depth && !isGrowable(root, j))
				{
					na -= layoutCells(root, nm, ma, j, depth);
					// A row wider than the inner width widens nm for every row laid out after it.
					if (WidgetLayout.getWidth2(root) > nm) nm = WidgetLayout.getWidth2(root);
				}
			}

			int n = 0;
			for (int j = 0, r = getRowStride(); j < r; j ++)
				if (getRowMax(root, j) == depth && isGrowable(root, j)) n ++;

			int c = n;

			for (int j = 0, r = getRowStride(); j < r; j ++)
			{
				if (getRowMax(root, j) == depth && isGrowable(root, j))
				{
					// Free height is split evenly over growable rows, each share taken from what
					// is left: with 100 free and 3 rows using their shares, they get 33, then 67/2
					// = 33, then 34, so the remainder goes to the last.
					int nn = na / c;
					c--;
					na -= layoutCells(root, nm, nn, j, depth);
				}
			}
		}

		maxWidth = 0; maxHeight = 0;

		Object[][] cells = WidgetLayout.getChildArray(root);

		int i, q; for (i = 0, q = cells.length; i < q; i ++)
		{
			maxWidth = Math.max(maxWidth, WidgetLayout.getWidth2(cells[i]));
			maxHeight = Math.max(maxHeight, WidgetLayout.getHeight2(cells[i]));
		}

		int xx, yy;

		int type = WidgetLayout.getBaseType(root);

		for (xx = x + insets[0], yy = y + insets[1],
				i = 0, q = cells.length; i < q; i ++)
		{
			Object[] cell = cells[i];

			int cw = WidgetLayout.getWidth2(cell);
			int ch = WidgetLayout.getHeight2(cell);

			int aligned_x = xx, aligned_y = yy;
			// In a column the alignment shifts x within maxWidth, e.g. HCENTER with maxWidth 80
			// and cell width 50 adds 15; cells stack downward.
			if (type == 17)
			{
				switch (alignment)
				{
					case Graphics.HCENTER: aligned_x += (maxWidth - cw) / 2; break;
					case Graphics.RIGHT: aligned_x += maxWidth - cw; break;
					case Graphics.LEFT:
					default: break;
				}
				WidgetLayout.setBounds(cell, aligned_x, yy, maxWidth, ch);
				yy += ch;
			}
			else if (type == 18)
			{
				switch (alignment)
				{
					case Graphics.BOTTOM: aligned_y += maxHeight - ch; break;
					case Graphics.VCENTER: aligned_y += (maxHeight - ch) / 2; break;
					// BASELINE moves only cells shorter than the tallest, by the cap height of the
					// box's font minus the cell height, so a negative result moves the cell up.
					case Graphics.BASELINE:
						if (ch < maxHeight)
						{
							TextMetrics metr = WidgetLayout.fonts[WidgetLayout.unpackMiddle(flags)];
							aligned_y += metr.getCapHeight('Z') - ch;
						}
						break;
					case Graphics.TOP:
					default: break;
				}
				WidgetLayout.setBounds(cell, xx, aligned_y, cw, maxHeight);
				xx += cw;
			}
		}

		// The loop advances only the main axis, so the cross-axis extent is added once here.
		switch (type)
		{
			case 17: xx += maxWidth; break;
			case 18: yy += maxHeight; break;
			default: break;
		}

		// The size is the content extent plus the right and bottom insets, e.g. left and right
		// insets of 2 with maxWidth 80 give a column 84 wide.
		WidgetLayout.setWidth(root, xx + insets[2] - x);
		WidgetLayout.setHeight(root, yy + insets[3] - y);
	}

	/**
	 * Lays out one row's cells at the given height and returns the tallest resulting cell; it also
	 * writes the row's widest per-pass width into the root's width, which setBounds reads.
	 */
	private int layoutCells(Object[] root, int availWidth, int availHeight, int rowIndex, int depth)
	{
		if (availWidth < 0) availWidth = 0;
		if (availHeight < 0) availHeight = 0;

		int n = availWidth, k = 0, maxbot = 0;
		int columnStride = getColumnStride();
		for (int d = depth; d >= 0; --d)
		{
			int nn = n;
			int tot = 0;

			// Cells of pass d that do not grow horizontally each get the full width n had at the
			// start of this pass, then n shrinks by what each takes, never below 0.
			for (int i = rowIndex * columnStride, q = i + columnStride; i < q; i ++)
			{
				Object[] child = WidgetLayout.getChild(root, i);
				if (WidgetLayout.getLayoutPass(child) == d)
				{
					if (!WidgetLayout.growsAlong(child, false))
					{
						WidgetLayout.setBounds(child, 0, 0, nn, availHeight);
						n = Math.max(0, n - WidgetLayout.getWidth2(child));
						tot += WidgetLayout.getWidth2(child);
						int cbot = WidgetLayout.getHeight2(child);
						if (maxbot < cbot) maxbot = cbot;
					}
				}
			}

			int c = 0;

			for (int i = rowIndex * getColumnStride(), q = i + getColumnStride(); i < q; i ++)
			{
				Object[] child = WidgetLayout.getChild(root, i);
				if (WidgetLayout.getLayoutPass(child) == d)
				{
					if (WidgetLayout.growsAlong(child, false)) c ++;
				}
			}

			for (int i = rowIndex * columnStride, q = i + columnStride; i < q; i ++)
			{
				Object[] child = WidgetLayout.getChild(root, i);
				if (WidgetLayout.getLayoutPass(child) == d)
				{
					if (WidgetLayout.growsAlong(child, false))
					{
						// Horizontally growing cells split what the fixed cells left, in the same
						// even way rows share height.
						int nn1 = n / c;
						c--;
						WidgetLayout.setBounds(child, 0, 0, nn1, availHeight);
						n = Math.max(0, n - WidgetLayout.getWidth2(child));
						tot += WidgetLayout.getWidth2(child);
						int cbot = WidgetLayout.getHeight2(child);
						if (maxbot < cbot) maxbot = cbot;
					}
				}
			}

			// k keeps the widest single pass total, not the sum over passes.
			if (tot > k) k = tot;
		}

		WidgetLayout.setWidth(root, k);

		return maxbot;
	}

	/**
	 * A row's depth is the highest layout pass among its cells.
	 */
	private int getRowMax(Object[] root, int j)
	{
		int max = 0;
		int columnStride = getColumnStride();
		for (int i = j * columnStride, q = i + columnStride; i < q; i ++)
		{
			Object[] child = WidgetLayout.getChild(root, i);
			int t = WidgetLayout.getLayoutPass(child);
			if (t > max) max = t;
		}
		return max;
	}

	/**
	 * A row grows vertically when any of its cells does.
	 */
	private boolean isGrowable(Object[] root, int j)
	{
		for (int i = j * getColumnStride(), q = i + getColumnStride(); i < q; i ++)
		{
			if (WidgetLayout.growsAlong(WidgetLayout.getChild(root, i), true)) return true;
		}
		return false;
	}
}

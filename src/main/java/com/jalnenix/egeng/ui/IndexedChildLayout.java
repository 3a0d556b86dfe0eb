/*
 * Base layout that forwards everything to one child, picked by childIndex, among the widget's
 * children. The root's state is 0 while focused and -1 when not, and only this class sets it.
 * Sizing, painting, keys, text and items all go to that one child, and after each setBounds the
 * root copies the child's bounds so both match.
 */
package com.jalnenix.egeng.ui;

public abstract class IndexedChildLayout
	implements Scrollable
{
	int childIndex;
	private Object[] children;

	public IndexedChildLayout(Object[] children)
	{
		this.children = children;
		childIndex = 0;
	}

	public final boolean isFocusable(Object[] root)
	{
		return WidgetLayout.isInteractive(WidgetLayout.getChild(root, childIndex));
	}

	/**
	 * Acts only when the root is unfocused: focus is pushed into the chosen child, and the root
	 * becomes focused and tells its parent only if the child accepted it.
	 */
	public final void childFocused(Object[] root, Object[] child)
	{
		int old_sel = WidgetLayout.getState(root);
		if (old_sel == -1)
		{
			child = WidgetLayout.getChild(root, childIndex);
			WidgetLayout.childFocused(child, null);

			if (WidgetLayout.getState(child) >= 0)
			{
				WidgetLayout.setState(root, 0);
				WidgetLayout.childFocused(WidgetLayout.getParent(root), root);
			}
		}
	}

	public final boolean focusNext(Object[] root, boolean forward, boolean step)
	{
		if (WidgetLayout.focusElement(WidgetLayout.getChild(root, childIndex), forward, step))
		{
			WidgetLayout.setState(root, 0);
			return true;
		}
		// Without stepping, the root claims focus even when the child refused it.
		if (!step)
		{
			WidgetLayout.setState(root, 0);
			return true;
		}
		return false;
	}

	public final void clearFocus(Object[] root)
	{
		if (WidgetLayout.getState(root) >= 0)
		{
			WidgetLayout.clearFocus(WidgetLayout.getChild(root, childIndex));
			WidgetLayout.setState(root, -1);
			WidgetLayout.revealFocus(root);
		}
	}

	public final boolean growsAlong(Object[] root, boolean vertical)
	{
		return WidgetLayout.growsAlong(WidgetLayout.getChild(root, childIndex), vertical);
	}

	public final int getLayoutPass(Object[] root)
	{
		return WidgetLayout.getLayoutPass(WidgetLayout.getChild(root, childIndex));
	}

	public final boolean handleKey(Object[] root, int keyCode, int action)
	{
		return WidgetLayout.handleAction(WidgetLayout.getChild(root, childIndex), keyCode, action);
	}

	/**
	 * The root takes the child's resulting bounds rather than the requested ones.
	 */
	public void setBounds(Object[] root, int x, int y, int width, int height)
	{
		Object[] child = WidgetLayout.getChild(root, childIndex);

		WidgetLayout.setBounds(child, x, y, width, height);
		WidgetLayout.setX(root, WidgetLayout.getX(child));
		WidgetLayout.setY(root, WidgetLayout.getY(child));
		WidgetLayout.setWidth(root, WidgetLayout.getWidth2(child));
		WidgetLayout.setHeight(root, WidgetLayout.getHeight2(child));
	}

	public void paint(Object[] root, GraphicsContext gr)
	{
		WidgetLayout.render(WidgetLayout.getChild(root, childIndex), gr);
	}

	public void setLabel(Object[] root, String text)
	{
		WidgetLayout.setText(WidgetLayout.getChild(root, childIndex), text);
	}

	public String getLabel(Object[] root)
	{
		return WidgetLayout.getText(WidgetLayout.getChild(root, childIndex));
	}

	/**
	 * Items are read from the children array given at construction, not from the root passed to
	 * the other methods.
	 */
	public final String getItem(int index)
	{
		return WidgetLayout.getItem(WidgetLayout.getChild(children, childIndex), index);
	}

	public final void setItem(int index, String string)
	{
		WidgetLayout.setItem(WidgetLayout.getChild(children, childIndex), index, string);
	}
}

/*
 * Shows one content node through a viewport, keeps a scroll offset, and draws optional scroll bars
 * built from WidgetLayout.scrollBarSkin. offsetX/offsetY hold the target offset, while baseX/baseY
 * hold the offset actually painted. setOffset clamps a new target, resets the painted offset to
 * the previous target and registers this object as the node's control. nextStep then moves the
 * painted offset linearly toward the target until DURATION elapses. Key handling, makeVisible and
 * scrollIntoView move the offset in steps of at most a quarter of the view.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPane extends Control implements Scrollable {

	/**
	 * When false, neither overflow test passes, so setBounds builds no bars.
	 */
	private boolean scrollEnabled;
	public int offsetX, offsetY;
	private Object[] target;
	private Object[] content;
	private Object[] verticalBar, horizontalBar;
	
	public ScrollPane(Object[] node, Object[] child, boolean scrollEnabled) {
		super(node);
		target = node;
		this.scrollEnabled = scrollEnabled;
		content = child;
		WidgetLayout.setParent(child, target);
	}

	public boolean isFocusable(Object[] node) {
		return WidgetLayout.isInteractive(content);
	}

	public void childFocused(Object[] node, Object[] child) {
		WidgetLayout.setState(node, 0);
		WidgetLayout.childFocused(WidgetLayout.getParent(node), node);
	}

	public void clearFocus(Object[] node) {
		WidgetLayout.setState(node, -1);
		WidgetLayout.clearFocus(content);
	}

	public boolean focusNext(Object[] node, boolean dir, boolean force) {
		if (WidgetLayout.focusElement(content, dir, force))
		{
			WidgetLayout.setState(node, 0);
			return true;
		}
		else
			return false;
	}

	public boolean growsAlong(Object[] node, boolean vertical) {
		return true;
	}
	
	public int getLayoutPass(Object[] node) {
		return 1;
	}
	
	
	public boolean handleKey(Object[] node, int code, int type) {
		// Content gets the key first. If it declines and the action is a direction, the pane tries
		// one scroll step toward that edge of the content. It consumes the key while that edge is
		// still out of view and returns false once the edge is reached.
		if (!WidgetLayout.handleAction(content, code, type))
		{
			if (type != Canvas.FIRE)
			{
				final int x = WidgetLayout.getX(content), y = WidgetLayout.getY(content);
				final int w = WidgetLayout.getWidth2(content), h = WidgetLayout.getHeight2(content);
				boolean focused;
				switch (type)
				{
					case Canvas.UP:
						focused = makeVisible(node, x, y, w, 0, false);
						break;
					case Canvas.DOWN:
						focused = makeVisible(node, x, y + h, w, 0, false);
						break;
					case Canvas.LEFT:
						// Left and right pass the currently visible row span as the vertical box,
						// so scrollIntoView only moves horizontally.
						focused = scrollIntoView(node, x, offsetY + WidgetLayout.getY(node), 0, getViewHeight());
						break;
					case Canvas.RIGHT:
						focused = scrollIntoView(node, x + w, offsetY + WidgetLayout.getY(node), 0, getViewHeight());
						break;
					default:
						focused = true;
				}
				if (!focused)
					return true;
			}
			return false;
		}
		return true;
	}
	
	public void setBounds(Object[] node, int x, int y, int w, int h) {		
		WidgetLayout.setX(node, x);
		WidgetLayout.setY(node, y);
		// Content is first laid out at full size, and the node takes the smaller of content and
		// available size; content 300 high in 200 gives a node 200 high.
		WidgetLayout.setBounds(content, x, y, w, h);
		int w2 = WidgetLayout.getWidth2(content), h2 = WidgetLayout.getHeight2(content);
		WidgetLayout.setWidth(node, w2 <= w ? w2 : w); 
		WidgetLayout.setHeight(node, h2 <= h ? h2 : h);
        ElementBox skin = WidgetLayout.scrollBarSkin;
        if (skin == null)
        {
            setOffset(node, offsetX, offsetY);
            return;
        }
        
		boolean usv = hasVerticalOverflow(node);
		boolean ush = hasHorizontalOverflow(node);
		final int skinwidth = skin.verticalBarWidth;
		final int skinheight = skin.horizontalBarHeight;
		if (usv)
		{
			// If the content fits beside the bar, the node widens to make room (content 90 wide,
			// available 100, bar 8 gives 98). Otherwise the content is laid out again narrower and
			// may now overflow horizontally.
			if (w2 <= w - skinwidth)
				WidgetLayout.setWidth(node, w2 + skinwidth);
			else
			{
				WidgetLayout.setHeight(content, 0);
				WidgetLayout.setBounds(content, x, y, w - skinwidth, h);
				w2 = WidgetLayout.getWidth2(content);
				h2 = WidgetLayout.getHeight2(content);
				ush = w2 > w - skinwidth;
			}
		} 
		if (ush)
		{
			// The same applies to the horizontal bar, but the content is only re-laid out shorter
			// when no vertical bar was already chosen, and that may add a vertical bar.
			if (h2 <= h - skinheight)
				WidgetLayout.setHeight(node, h2 + skinheight);
			else if (!usv)
			{
                WidgetLayout.setWidth(content, 0);
                WidgetLayout.setBounds(content, x, y, w2, h - skinheight);
                usv = WidgetLayout.getHeight2(content) > h - skinheight;
			}
		}
		if (usv)
		{
			// Bars sit along the right and bottom edges, each shortened by the other's thickness
			// when both are shown.
			verticalBar = skin.buildNode(true, node);
			WidgetLayout.setBounds(verticalBar, x + WidgetLayout.getWidth2(node) - skinwidth, 
				y, skinwidth, WidgetLayout.getHeight2(node) - (ush ? skinheight : 0));
		}
		else
			verticalBar = null;
		if (ush)
		{
			horizontalBar = skin.buildNode(false, node);
			WidgetLayout.setBounds(horizontalBar, x, y + WidgetLayout.getHeight2(node) - skinheight, 
				WidgetLayout.getWidth2(node) - (usv ? skinwidth : 0), skinheight);
		}
		else
			horizontalBar = null;
		setOffset(node, offsetX, offsetY);
	}
	
	public void paint(Object[] node, GraphicsContext n) {
		final int originX = baseX, originY = baseY;
		final boolean spv = hasVerticalOverflow(node) && verticalBar != null;
		final boolean sph = hasHorizontalOverflow(node) && horizontalBar != null;
		final int x = WidgetLayout.getX(node), y = WidgetLayout.getY(node);
		try
		{
			WidgetLayout.clipTo(node, n);
			// The view area is clipped further only when a bar is shown, which keeps content out
			// of the bar area; this push is matched by the conditional popClip in finally.
			if (sph | spv)
				WidgetLayout.pushClip(n, x, y, getViewWidth(), getViewHeight());
			n.translate(-originX, -originY);
			WidgetLayout.render(content, n);
		}
		finally
		{
			n.translate(originX, originY);
			if (sph | spv)
				WidgetLayout.popClip(n);
			if (hasVerticalOverflow(node))
			{
				if (verticalBar != null)
				{
					Image icon = WidgetLayout.scrollBarSkin.image;
					int baseWidth = icon != null ? icon.getHeight() : 0;
					int[] margins = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(verticalBar))];
					// Thumb position is proportional to the painted offset. A track of 100 with
					// insets 2 and 2 and a 16-pixel thumb leaves 80 of travel; content 300, view
					// 100 and offset 100 give 80 * 100 / 200 = 40.
					int offset = (WidgetLayout.getHeight2(verticalBar) - margins[1] - margins[3] - baseWidth) * originY / (WidgetLayout.getHeight2(content) - getViewHeight());
					final int y1 = WidgetLayout.getY(verticalBar) + margins[1] + offset;
					WidgetLayout.render(verticalBar, n);
                    if (icon != null)
                    	n.drawImage(icon, (WidgetLayout.getWidth2(verticalBar) - icon.getWidth()) / 2 + WidgetLayout.getX(verticalBar), y1, Graphics.TOP|Graphics.LEFT);
				}
			}
			if (hasHorizontalOverflow(node))
			{
				if (horizontalBar != null)
				{
					Image icon = WidgetLayout.scrollBarSkin.image;
					int baseHeight = icon != null ? icon.getWidth() : 0;
					int[] margins = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(horizontalBar))];
					int offset = (WidgetLayout.getWidth2(horizontalBar) - margins[0] - margins[2] - baseHeight) * originX / (WidgetLayout.getWidth2(content) - getViewWidth());
					final int x1 = WidgetLayout.getX(horizontalBar) + margins[0] + offset;
					WidgetLayout.render(horizontalBar, n);
					if (icon != null)
						n.drawImage(icon, x1, (WidgetLayout.getHeight2(horizontalBar) - icon.getHeight()) / 2 + WidgetLayout.getY(horizontalBar), Graphics.TOP|Graphics.LEFT);
				}
			}
			WidgetLayout.popClip(n);
		}		
	}

	public void setLabel(Object[] node, String title) {
	}

	public String getLabel(Object[] node) {
		return "";
	}

	public String getItem(int line) {
		return null;
	}

	public void setItem(int line, String title) {
	}

	private static int clampLeftRight(int value, int min, int max)
	{
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}
	
	public void repaintArea(Object[] node, int x, int y, int w, int h) {
		// Converts content coordinates to the node's by removing the painted offset, clamps the
		// rectangle to the node's bounds and forwards it to the parent. For example, x 150 and w
		// 100 with offset 100 on a node spanning 0 to 120 become 50 to 150, clamped to 50 to 120.
		x -= baseX;
		y -= baseY;
		int x2 = x + w;
		int y2 = y + h;
		final int x1 = WidgetLayout.getX(node), y1 = WidgetLayout.getY(node);
		final int x3 = x1 + WidgetLayout.getWidth2(node), y3 = y1 + WidgetLayout.getHeight2(node);
		x = clampLeftRight(x, x1, x3);
		y = clampLeftRight(y, y1, y3);
		x2 = clampLeftRight(x2, x1, x3);
		y2 = clampLeftRight(y2, y1, y3);
		Object[] parent = WidgetLayout.getParent(node);
		WidgetLayout.repaintArea(parent, x, y, x2 - x, y2 - y);
	}
	
	public boolean makeVisible(Object[] node, int x, int y, int w, int h, boolean force) {
		final int x1 = WidgetLayout.getX(node), y1 = WidgetLayout.getY(node);
		if (force)
		{
			// With force, steps are repeated up to 100 times until the box is in view; otherwise a
			// single step is taken and false is returned if more are needed.
			for (int i = 0; i < 100 && !scrollIntoView(node, x, y, w, h); i++)
				;
		}
		else if (!scrollIntoView(node, x, y, w, h))
			return false;
		final int vw = getViewWidth(), vh = getViewHeight();
		if (x < offsetX + x1 || x + w > offsetX + x1 + vw)
			setOffset(node, x + (w - vw) / 4, offsetY);
		// The box is cut to what fits in the viewport before the parent is asked to show it in
		// turn.
		if (w > vw)
		{
			x = x1;
			w = vw;
		}
		else if (x + w > x1 + vw)
		{
			x -= offsetX;
			w = x1 + vw - x;
		}
		if (h > vh)
		{
			y = y1;
			h = vh;
		}
		else if (y + h > y1 + vh)
		{
			y -= offsetY;
			h = y1 + vh - y;
		}
		Object[] parent = WidgetLayout.getParent(node);
		return WidgetLayout.scrollToShow(parent, x, y, w, h, force);
	}

	// horizontal scroller area available width
	private int getViewWidth() {
		return WidgetLayout.getWidth2(target) - (verticalBar != null ? WidgetLayout.getWidth2(verticalBar) : 0); 
	}
	
	// vertical scroller area available height
	private int getViewHeight() {
		return WidgetLayout.getHeight2(target) - (horizontalBar != null ? WidgetLayout.getHeight2(horizontalBar) : 0); 
	}
	
	private boolean hasVerticalOverflow(Object[] node) {
		// Overflow compares the content with the node's own size, not the view, and is always
		// false when scrolling is disabled.
		return WidgetLayout.getHeight2(content) > WidgetLayout.getHeight2(node) && scrollEnabled;
	}
	
	private boolean hasHorizontalOverflow(Object[] node) {
		return WidgetLayout.getWidth2(content) > WidgetLayout.getWidth2(node) && scrollEnabled;
	}
	
	private void setOffset(Object[] node, int x, int y) {
		final int w = getViewWidth(), h = getViewHeight();
		final int w1 = WidgetLayout.getWidth2(node), h1 = WidgetLayout.getHeight2(node);
		// Clamps to [0, content - view]; the lower bound is applied last, so content smaller than
		// the view gives offset 0.
		if (x + w > WidgetLayout.getWidth2(content))
			x = WidgetLayout.getWidth2(content) - w;
		if (y + h > WidgetLayout.getHeight2(content))
			y = WidgetLayout.getHeight2(content) - h;
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		if (x != offsetX || y != offsetY)
		{
			prevX = offsetX;
			prevY = offsetY;
			baseX = offsetX = x;
			baseY = offsetY = y;
			// The painted offset restarts from the previous target, and registering as control
			// lets nextStep animate from there.
			baseX = prevX;
			baseY = prevY;
			WidgetLayout.setControl(node, this);
			WidgetLayout.repaintArea(WidgetLayout.getParent(node), WidgetLayout.getX(node), WidgetLayout.getY(node), w1, h1);
		}
	}
	
	static int DURATION = 450;
	private int prevX, prevY;
	private int baseX, baseY;

	// animates the painted offset from the previous offset to the current one
	public int nextStep(long delta) {
		final int w = WidgetLayout.getWidth2(target), h = WidgetLayout.getHeight2(target);
		if (delta >= DURATION)
		{
			// At or past DURATION, the painted offset snaps to the target and the control is
			// removed; -1 ends the animation.
			prevX = baseX = offsetX;
			prevY = baseY = offsetY;
			WidgetLayout.setControl(target, null);
			WidgetLayout.repaintArea(WidgetLayout.getParent(target), WidgetLayout.getX(target), WidgetLayout.getY(target), w, h);
			return -1;
		}
		// Linear interpolation: with prev 0 and target 200, delta 225 paints offset 100.
		baseY = prevY + (offsetY - prevY) * (int) delta / DURATION;
		baseX = prevX + (offsetX - prevX) * (int) delta / DURATION;
		WidgetLayout.repaintArea(WidgetLayout.getParent(target), WidgetLayout.getX(target), WidgetLayout.getY(target), w, h);
		return interval;
	}

	/** scroll so that box is visible in given rect
	 * @param x child-relative x
	 * @param y child-relative y
	 * @param w expected width
	 * @param h expected height
	 * @return true if the box is inside the visible area 
	 */
	private boolean scrollIntoView(Object[] node, int x, int y, int w, int h) {
		final int x2 = WidgetLayout.getX(node), y2 = WidgetLayout.getY(node);
		final int vw = getViewWidth(), vh = getViewHeight();
		// Only one axis moves per call, vertical first, by at most a quarter of the view. With
		// view height 80 and the box 50 above, the offset drops by 20 and false is returned.
		if (y < y2 + offsetY)
		{
			setOffset(node, offsetX, offsetY - Math.min(vh / 4, y2 + offsetY - y));
			if (y < y2 + offsetY)
				return false;
		}
		else if (y + h > y2 + offsetY + vh)
		{
			setOffset(node, offsetX, offsetY + Math.min(vh / 4, y + h - (y2 + offsetY + vh)));
			if (y + h > y2 + offsetY + vh)
				return false;
		}
		else if (x < x2 + offsetX)
		{
			setOffset(node, offsetX - Math.min(vw / 4, x2 + offsetX - x), offsetY);
			if (x < x2 + offsetX)
				return false;
		}
		else if (x + w > x2 + offsetX + vw)
		{
			setOffset(node, offsetX + Math.min(vw / 4, x + w - (x2 + offsetX + vw)), offsetY);
			if (x + w > x2 + offsetX + vw)
				return false;
		}
		return true;
	}
	
}

/*
 * Lays out and animates a control's children on a tilted perspective ring, with the selected child
 * drawn last and the others placed around it at depth-dependent positions and scales. The
 * constructor turns the alignment letters and angles into layout bits and fixed-point angles.
 * setBounds then projects a table of ring points and, when caching, one scale factor per slot. A
 * key press calls beginMove and then paint without a graphics context to start a move; nextStep then
 * steps scrollOffset towards zero on each timer call and restores focus when it arrives. paint
 * resamples cached images lazily and draws the ring back to front.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Perspective extends Control implements Scrollable
{
	/**
	 * Offset, in ring points, of every item from its resting slot during a move; paint sets it to
	 * plus or minus step and nextStep walks it back toward zero.
	 */
	private int scrollOffset = 0;
	/**
	 * Number of precomputed ring points between neighbouring items, so the ring table holds step
	 * times the child count points.
	 */
	private int step = 10;
	/**
	 * True when the last move came from RIGHT; it sets the sign of the starting offset, the
	 * direction nextStep counts and the draw order of equally deep pairs.
	 */
	private boolean reversed = false;
	private boolean transitioning = false;
	private int targetIndex = 0;
	/**
	 * Projected screen points of the ring, row 0 holding x and row 1 holding y, indexed by ring
	 * point.
	 */
	private int[][] positions;
	/**
	 * Per-slot scale factors in 16.16 fixed point, where 65536 leaves an image unscaled; null when
	 * images are not cached.
	 */
	private int[] scales;
	/**
	 * Images already resampled for the current selection, indexed by child; set to null to force
	 * paint to rebuild them.
	 */
	private Image[] frames;
	/**
	 * The children's own images captured in setBounds, which drawItem puts back after each
	 * temporary swap.
	 */
	private Image[] frameImages;
	private Image centerIcon;
	private long orbitScale;
	private long focalScale;
	private long horizon;
	private int tiltAngle;
	private int viewAngle;

	private Object[] node = null;
	private String[] labels;
	private String selectedValue;
	private int selectedIndex = 0;
	private int maxItemWidth = 0;
	private int maxItemHeight = 0;
	/**
	 * Alignment bits: HCENTER, LEFT and RIGHT for horizontal c, l and r, and VCENTER, TOP and BOTTOM
	 * for vertical c, t and b; setBounds reads only LEFT, RIGHT, TOP and BOTTOM.
	 */
	private int layoutFlags = 0;
	private boolean cacheImages = true;
	private int spacingPercent = 0;

	public Perspective(Object[] node, String align, String valign, int angle,
			int theta, String cache, int spacing, String centerIcon)
	{
		super(node);

		this.node = node;

		// Horizontal align
		if (align.equals("c"))
		{
			layoutFlags |= Graphics.HCENTER;
		} else if (align.equals("l"))
		{
			layoutFlags |= Graphics.LEFT;
		} else if (align.equals("r"))
		{
			layoutFlags |= Graphics.RIGHT;
		}

		// Vertical align
		if (valign.equals("c"))
		{
			layoutFlags = layoutFlags | Graphics.VCENTER;
		}
		else if (valign.equals("t"))
		{
			layoutFlags |= Graphics.TOP;
		}
		else if (valign.equals("b"))
		{
			layoutFlags |= Graphics.BOTTOM;
		}

		// Tilt angle
		if (angle < -90 || angle > 90)
		{
			throw new IllegalArgumentException();
		}
		// Converts degrees so that 180 degrees becomes 1024, with the sign flipped; for example
		// angle 45 gives (-45 << 10) / 180 = -256.
		tiltAngle = (-angle << 10) / 180;

		if (theta <= 0 || theta >= 180)
		{
			throw new IllegalArgumentException();
		}
		// Same conversion for the ring's viewing angle: theta 90 gives 512, and setBounds uses
		// half of it for the tangent.
		viewAngle = (theta << 10) / 180;

		// Only the exact string "t" turns caching on; any other value, including null, turns it
		// off.
		cacheImages = "t".equals(cache);
		spacingPercent = spacing;

		if (centerIcon == null)
		{
			this.centerIcon = null;
		}
		else
		{
			this.centerIcon = ImageCache.getImage(centerIcon);
		}
	}

	private int itemCount()
	{
		return WidgetLayout.getChildren(node).size();
	}

	/**
	 * Records the destination without touching selectedIndex; paint copies it across later, so the
	 * old child's state is reset while selectedIndex still names it. Ignored while a move runs.
	 */
	private void beginMove(int newIndex)
	{
		if (!this.transitioning)
		{
			int oldIndex = this.selectedIndex;

			Object[] oldItem = WidgetLayout.getChild(this.node, oldIndex);
			WidgetLayout.clearFocus(oldItem);
			this.targetIndex = newIndex;
		}
	}

	/**
	 * Called repeatedly during a move. Starting from -step (forward) or step (reversed), as set by
	 * paint, the offset moves one point per call; with step 10 that takes 11 calls to reach 1 or
	 * -1. At that point the offset snaps back to 0, the new child gets focus and state, the
	 * handler is cleared and -1 is returned instead of the interval.
	 */
	public final int nextStep(long millis)
	{
		if (!reversed)
		{
			scrollOffset++;
		}
		else
		{
			scrollOffset--;
		}

		if ((reversed && scrollOffset == -1)
				|| (!reversed && scrollOffset == 1))
		{
			WidgetLayout.beginRepaint();
			WidgetLayout.setControl(node, null);

			scrollOffset = 0;
			WidgetLayout.focusElement(WidgetLayout.getChild(node, selectedIndex), true, false);
			WidgetLayout.setState(node, selectedIndex);
			transitioning = false;

			WidgetLayout.repaintElement(node);
			WidgetLayout.endRepaint();
			return -1;
		}
		else
		{
			WidgetLayout.beginRepaint();
			WidgetLayout.repaintElement(node);
			WidgetLayout.endRepaint();
			return interval;
		}
	}

	@Override
	public final boolean isFocusable(Object[] node)
	{
		return true;
	}

	/**
	 * Reconciles the node's stored state with selectedIndex: an active child moves the selection
	 * to it, while a null child refocuses the current selection. When the state changes, the
	 * previous child's state is reset, and a node whose state was -1 is refreshed inside its
	 * parent.
	 */
	public final void childFocused(Object[] node, Object[] activeChild)
	{
		int oldIndex = WidgetLayout.getState(node);
		if (activeChild != null)
		{
			selectedIndex = WidgetLayout.indexOfChild(node, activeChild);
		}
		else
		{
			WidgetLayout.focusElement(WidgetLayout.getChild(node, selectedIndex), true, false);
			WidgetLayout.setState(node, selectedIndex);
		}

		if (oldIndex == selectedIndex)
		{
			return;
		}
		if (oldIndex >= 0)
		{
			WidgetLayout.clearFocus(WidgetLayout.getChild(node, oldIndex));
		}
		WidgetLayout.setState(node, selectedIndex);
		if (oldIndex == -1)
		{
			Object[] parent = WidgetLayout.getParent(node);
			WidgetLayout.childFocused(parent, node);
		}
	}

	/**
	 * Stores state -1, which paint and drawItem read as unfocused, so the border is painted
	 * unfocused and the centre icon is not drawn.
	 */
	public final void clearFocus(Object[] node)
	{
		WidgetLayout.clearFocus(WidgetLayout.getChild(node, selectedIndex));
		WidgetLayout.setState(node, -1);
	}

	public final boolean focusNext(Object[] node, boolean forward,
			boolean relative)
	{
		// For a relative move, refuses focus when the node is out of bounds so the caller can move
		// on.
		if (relative && !WidgetLayout.hasSize(node))
		{
			return false;
		}
		WidgetLayout.setState(node, selectedIndex);
		WidgetLayout.focusElement(WidgetLayout.getChild(node, selectedIndex), true, false);
		return true;
	}

	public final boolean growsAlong(Object[] node, boolean vertical)
	{
		return true;
	}

	public final int getLayoutPass(Object[] node)
	{
		return 1;
	}

	/**
	 * Key presses are swallowed while a move runs, so the selection cannot change mid-animation.
	 */
	public final boolean handleKey(Object[] node, int keyCode, int action)
	{
		if (transitioning)
		{
			return true;
		}

		int count = itemCount();

		switch (action)
		{
			case Canvas.RIGHT:
			{
				// The next index wraps around; with 5 children, index 4 moves to 0.
				beginMove((selectedIndex + 1) % count);
				reversed = true;
				// Calling paint without a graphics context only starts the move: it copies
				// targetIndex into selectedIndex and sets the starting offset, before the
				// handler's first step can run.
				paint(node, null);
				WidgetLayout.setControl(node, this);

				WidgetLayout.repaintElement(node);

				return true;
			}
			case Canvas.LEFT:
			{
				// Adding count before the modulo keeps the previous index non-negative; index 0 of
				// 5 moves to 4.
				beginMove((selectedIndex + count - 1) % count);
				reversed = false;
				paint(node, null);
				WidgetLayout.setControl(node, this);

				WidgetLayout.repaintElement(node);

				return true;
			}
			case Canvas.FIRE:
			{
				// FIRE is handed to the selected child's own action handling.
				Object[] selectedItem = WidgetLayout.getChild(node, selectedIndex);
				return WidgetLayout.handleAction(selectedItem, keyCode, action);
			}
		}
		return false;
	}

	public final void setBounds(Object[] node, int x, int y, int width,
			int height)
	{
		WidgetLayout.setX(node, x);
		WidgetLayout.setY(node, y);

		int[] elementBorders = WidgetLayout.borderInsets[WidgetLayout
				.unpackHigh(WidgetLayout.getFlags(node))];

		// Children, image captures and maximum sizes are rebuilt only when the size changes; the
		// ring points below are recomputed on every call because x and y may differ.
		if (WidgetLayout.getWidth2(node) != width || WidgetLayout.getHeight2(node) != height)
		{
			Object[][] children = WidgetLayout.getChildArray(node);
			frameImages = this.cacheImages ? new Image[children.length]
					: null;

			int viewportWidth = width - elementBorders[0] - elementBorders[2];
			int viewportHeight = height - elementBorders[1] - elementBorders[3];
			// Children without images are laid out a third of the viewport wide and at full
			// viewport height.
			int itemSize = viewportWidth / 3;

			this.maxItemHeight = 0;
			this.maxItemWidth = 0;

			for (int i = 0; i < children.length; i++)
			{
				Object[] child = children[i];
				if (hasImage(child))
				{
					// Image children get zero bounds here; drawItem places them when painting.
					WidgetLayout.setBounds(child, 0, 0, 0, 0);
					if (this.cacheImages)
					{
						frameImages[i] = WidgetLayout.getImage(child);
					}
				}
				else
				{
					WidgetLayout.setBounds(child, 0, 0, itemSize, viewportHeight);
				}
				
				if (WidgetLayout.getWidth2(child) > this.maxItemWidth)
				{
					this.maxItemWidth = WidgetLayout.getWidth2(child);
				}
				
				if (WidgetLayout.getHeight2(child) > this.maxItemHeight)
				{
					this.maxItemHeight = WidgetLayout.getHeight2(child);
				}
			}
		}

		int imageWidth = maxItemWidth;
		int imageHeight = maxItemHeight;
		if (spacingPercent != 0)
		{
			// A non-zero spacing replaces the widest item with a share of the full width; width
			// 240 and spacing 25 give 180.
			imageWidth = width * (100 - spacingPercent) / 100;
		}
		int availableWidth = width - elementBorders[0]
				- elementBorders[2] - imageWidth;
		// Half of the width left beside the item width, one half for each side, is the basis for
		// the ring's scale.
		int extraWidth = availableWidth / 2;

		long sineOfTilt = FixedMath.sin(tiltAngle);

		// In 16.16 fixed point, with s the sine of the tilt and t the tangent of half the viewing
		// angle, this computes extraWidth * (s*t + sqrt((s*t)^2 + 1)).
		this.orbitScale = extraWidth
				* (((sineOfTilt * FixedMath.tan(viewAngle / 2)) >> 16) + FixedMath
						.sqrt((int) (((((sineOfTilt * FixedMath
								.tan(viewAngle / 2)) >> 16)
								* ((sineOfTilt * FixedMath.tan(viewAngle / 2)) >> 16)) >> 16)
								+ 65536)));
		// extraWidth divided by that tangent; the extra 16-bit shift keeps the result in 16.16
		// after dividing by a 16.16 value.
		this.focalScale = extraWidth * (65536L << 16) / FixedMath.tan(viewAngle / 2);
		this.horizon = -this.focalScale
				- ((this.orbitScale * sineOfTilt) >> 16);

		// Projected vertical extent of the orbit at angle 0
		long rotatedY = (-this.orbitScale * FixedMath.sin(0)) >> 16;
		long tiltTranslationY = (-rotatedY * FixedMath.cos(tiltAngle)) >> 16;
		long tiltTranslationZ = (rotatedY * FixedMath.sin(tiltAngle)) >> 16;

		// dx serves as a vertical margin: top and bottom alignment move the centre by it, and the
		// node height reserves it twice.
		int dx = (int) (((this.focalScale * tiltTranslationY) /
				(tiltTranslationZ - this.horizon)) >> 16);
		dx = Math.abs(dx);

		int cx = x + elementBorders[0] + extraWidth + imageWidth / 2;
		int halfTurn = 1024;
		int startAngle = 0;
		int cy = y + dx + elementBorders[1];
		// Vertical alignment shifts the ring centre and chooses the starting ring angle; with 1024
		// as half a turn, top alignment starts half a turn round.
		if ((this.layoutFlags & Graphics.TOP) > 0)
		{
			cy -= dx;
			startAngle = halfTurn;
		}
		else if ((this.layoutFlags & Graphics.BOTTOM) > 0)
		{
			cy += dx;
			startAngle = 0;
		}
		// Left or right alignment moves the centre by extraWidth and picks a starting angle from a
		// quarter to three quarters of a half turn, negated for right alignment.
		if ((this.layoutFlags & Graphics.LEFT) > 0)
		{
			cx -= extraWidth;
			if ((this.layoutFlags & Graphics.TOP) > 0)
			{
				startAngle = halfTurn / 2 + halfTurn / 4;
			}
			else if ((this.layoutFlags & Graphics.BOTTOM) > 0)
			{
				startAngle = halfTurn / 4;
			}
			else
			{
				startAngle = halfTurn / 2;
			}
		}
		else if ((this.layoutFlags & Graphics.RIGHT) > 0)
		{
			cx += extraWidth;
			if ((this.layoutFlags & Graphics.TOP) > 0)
			{
				startAngle = -halfTurn / 2 - halfTurn / 4;
			}
			else if ((this.layoutFlags & Graphics.BOTTOM) > 0)
			{
				startAngle = -halfTurn / 4;
			}
			else
			{
				startAngle = -halfTurn / 2;
			}
		}

		// Each child owns step consecutive points, so a move of step points carries every child
		// into its neighbour's slot.
		int circlePoints = this.step * itemCount();

		int[][] positionsTemp = new int[2][circlePoints];

		for (int i = 0; i < circlePoints; ++i)
		{
			// Angles are spread evenly over 2 * halfTurn, one full turn; with 5 children and step
			// 10, the 50 points are about 41 units apart.
			int theta = startAngle + (halfTurn * 2 * i) / circlePoints;

			// X
			long rx = (orbitScale * FixedMath.cos(theta)) >> 16;

			// Y
			long ry = (-orbitScale * FixedMath.sin(theta)) >> 16;
			// Tilts the ring about the horizontal axis: y is scaled by the cosine of the tilt and
			// depth by its sine.
			ry = (-ry * FixedMath.cos(tiltAngle)) >> 16;

			// Z
			long rz = (-orbitScale * FixedMath.sin(theta)) >> 16;
			rz = (rz * FixedMath.sin(tiltAngle)) >> 16;

			// Perspective divide: offsets shrink as rz - horizon grows, then are shifted out of
			// 16.16 and added to the centre.
			positionsTemp[0][i] = (int) (cx + ((focalScale * rx / (rz - horizon)) >> 16));
			positionsTemp[1][i] = (int) (cy - ((focalScale * ry / (rz - horizon)) >> 16));
		}
		
		this.positions = positionsTemp;
		
		// Reinitialize cache
		if (WidgetLayout.getWidth2(node) != width || WidgetLayout.getHeight2(node) != height)
		{
			int[] newScales = null;
			if (this.cacheImages)
			{
				int itemCount;
				newScales = new int[itemCount = this.itemCount()];
				for (int i = 0; i < itemCount; i++)
				{
					// Slot angles here start at 0 and leave out the alignment's starting angle.
					int slotAngle = (i * halfTurn * 2) / itemCount;

					long rz = (-orbitScale * FixedMath.sin(slotAngle)) >> 16;
					rz = (rz * FixedMath.sin(tiltAngle)) >> 16;

					// Ratio of focal scale to depth in 16.16; a depth difference equal to
					// focalScale gives exactly 65536.
					newScales[i] = (int) ((focalScale * 65536L) / (rz - horizon));
				}
			}

			this.scales = newScales;
			// A resize cancels any partial offset and drops cached frames, so paint resamples at
			// the new scales.
			scrollOffset = 0;
			frames = null;
			
			WidgetLayout.setWidth(node, width);
			// The height reserves dx above and below the tallest item, plus the top and bottom
			// borders.
			WidgetLayout.setHeight(node, elementBorders[1] + (dx << 1)
					+ elementBorders[3] + imageHeight);
			
		}
	}

	public final void paint(Object[] node, GraphicsContext gc)
	{
		// The first paint after beginMove commits the move: selectedIndex jumps to the target,
		// cached frames are dropped because every slot changes, and the offset starts one full
		// item away, so the ring slides into place as nextStep counts back.
		if (targetIndex != selectedIndex && !transitioning)
		{
			frames = null;
			selectedIndex = targetIndex;
			transitioning = true;
			if (reversed)
				scrollOffset = step;
			else
				scrollOffset = -step;
		}

		if (gc == null)
		{
			return;
		}
		
		try
		{
			WidgetLayout.clipTo(node, gc);

			int localSelectedIndex = selectedIndex;
			int localScrollOffset = scrollOffset;
			
			Object[][] children = WidgetLayout.getChildArray(this.node);
			int count = children.length;
			
			// Cache frame images (possibly with scaling applied)
			if (frames == null)
			{
				if (cacheImages)
				{
					frames = new Image[count];
					for (int i = 0; i < count; i++)
					{
						// Frames are built per slot: ring slot i takes the child that sits i
						// places after the selection, together with that slot's scale.
						int frame = (i + localSelectedIndex) % count;
						Image fi = frameImages[frame];
						if (frameImages[frame] != null)
						{
							if (scales[i] != 65536)
							{
								int iw = fi.getWidth();
								// For T_IMAGE2 children, half the image height is passed as the
								// source height.
								int ih = fi.getHeight() >> (isHighlighted(children[frame]) ? 1 : 0);
								fi = ImageCache.resampleImage(fi, iw, ih, (iw * scales[i]) >>> 16, (ih * scales[i]) >>> 16, true);
							}
							frames[frame] = fi;
						}
					}
				}
			}

			// Render elements as images with scaling applied
			boolean focused = WidgetLayout.getState(this.node) != -1;
			int faceBorderFlags;
			if ((faceBorderFlags = WidgetLayout.getFlags(this.node)) > 0)
			{
				WidgetLayout.paintBorder(faceBorderFlags, focused, WidgetLayout.getX(this.node), WidgetLayout.getY(this.node),
						WidgetLayout.getWidth2(this.node), WidgetLayout.getHeight2(this.node), gc);
			}

			// Draw from the back of the ring towards the front
			for (int i = count / 2, j = i + (count % 2), sp = positions[0].length; i >= 0; i = i - 1, j = j + 1)
			{
				// With 5 children the pairs are (2,3), (1,4), then 0 alone once j reaches count,
				// so the selection is drawn last. Adding sp keeps the point index non-negative for
				// offsets down to -step: slot 2 with offset -10 and 50 points gives (20 - 10 + 50)
				// % 50 = 10.
				int ci = (i + localSelectedIndex) % count;
				int cj = (j + localSelectedIndex) % count;
				int psi = (i * step + (localScrollOffset + sp)) % sp;
				int psj = (j * step + (localScrollOffset + sp)) % sp;

				// Within a pair, the drawing order follows the move direction, so the item drawn
				// second overlaps the first.
				if (reversed)
				{
					drawItem(children[ci], ci, positions[0][psi], positions[1][psi], gc);
					if (j < count)
					{
						drawItem(children[cj], cj, positions[0][psj], positions[1][psj], gc);
					}
				}
				else
				{
					if (j < count)
					{
						drawItem(children[cj], cj, positions[0][psj], positions[1][psj], gc);
					}
					drawItem(children[ci], ci, positions[0][psi], positions[1][psi], gc);
				}
			}
		}
		finally
		{
			WidgetLayout.popClip(gc);
		}
	}

	/**
	 * The label is only stored; the node argument is not used.
	 */
	public final void setLabel(Object[] node, String label)
	{
		selectedValue = label;
	}

	public final String getLabel(Object[] node)
	{
		return this.selectedValue;
	}

	/**
	 * @see #setItem(int,String)
	 */
	public final String getItem(int index)
	{
		if (labels == null)
			return null;
		return labels[index];
	}

	/**
	 * Holds up to three texts, with the array created on first use; an index outside 0 to 2 throws
	 * an array index exception.
	 */
	public final void setItem(int index, String text)
	{
		if (labels == null)
			labels = new String[3];
		labels[index] = text;
	}

	/**
	 * An image child with a cached frame is drawn by swapping the frame in, giving the child 1 by
	 * 1 bounds at the ring point and rendering it. The finally block restores the original image
	 * and type, so a failed render cannot leave the scaled image behind. An image child without a
	 * frame is not drawn; other children are centred horizontally on the ring point at their own
	 * size.
	 */
	private void drawItem(Object[] node, int index, int x, int y, GraphicsContext gc)
	{
		if (Perspective.hasImage(node)
				& cacheImages)
		{
			if (frames[index] != null)
			{
				boolean highlighted = isHighlighted(node) && index != selectedIndex;
				boolean selected = index == selectedIndex;
				// the ring slot the frame was resampled for, as paint builds frames
				int slot = (index - selectedIndex + scales.length) % scales.length;

				try
				{
					WidgetLayout.setImage(node, frames[index]);
					int offsetX = x - frames[index].getWidth() / 2;

					// A scaled T_IMAGE2 child is rendered as T_IMAGE for this draw and switched
					// back afterwards.
					if (highlighted && scales[slot] != 65536)
					{
						WidgetLayout.setType(node, WidgetLayout.T_IMAGE);
					}
					WidgetLayout.setBounds(node, offsetX, y, 1, 1);
					WidgetLayout.render(node, gc);

					// The centre icon is drawn only over the selected child and only while the
					// node is focused.
					if (selected && centerIcon != null && WidgetLayout.getState(this.node) != -1)
					{
						int cx = WidgetLayout.getX(node) + WidgetLayout.getWidth2(node) / 2;
						int cy = WidgetLayout.getY(node) + WidgetLayout.getHeight2(node) / 2;
						gc.drawImage(centerIcon, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				finally
				{
					WidgetLayout.setImage(node, frameImages[index]);
					if (highlighted && scales[slot] != 65536)
					{
						WidgetLayout.setType(node, WidgetLayout.T_IMAGE2);
					}
				}
			}
		}
		else
		{
			WidgetLayout.setBounds(node, x - WidgetLayout.getWidth2(node) / 2, y,
					WidgetLayout.getWidth2(node), WidgetLayout.getHeight2(node));
			WidgetLayout.render(node, gc);
		}
	}

	/**
	 * T_IMAGE, T_IMAGE2 and T_FRAMES count as image-carrying; isHighlighted matches T_IMAGE2 alone.
	 */
	private static boolean hasImage(Object[] node)
	{
		switch (WidgetLayout.getType(node))
		{
			case WidgetLayout.T_IMAGE:
			case WidgetLayout.T_IMAGE2:
			case WidgetLayout.T_FRAMES:
				return true;
			default:
				return false;
		}
	}

	private static boolean isHighlighted(Object[] node)
	{
		if (WidgetLayout.getType(node) == WidgetLayout.T_IMAGE2)
		{
			return true;
		}
		return false;
	}
}

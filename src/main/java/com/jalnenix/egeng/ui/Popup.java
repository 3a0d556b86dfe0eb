/*
 * Positions and paints a popup that wraps a single child widget (child 0), either aligned on the
 * screen or attached to a corner of an anchor widget. Most Scrollable calls forward straight to
 * that child through WidgetLayout, so focus, keys and painting all reach the child. setBounds does
 * the real work: it sizes the child within popupWidth by popupHeight, then picks the popup's
 * position and writes it to both the popup and the child. Softkey labels, actions and key names
 * are kept as plain fields set by setSoftkey.
 */
package com.jalnenix.egeng.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Popup implements Scrollable {
	String target, leftKeyName, rightKeyName;
	String leftAction, rightAction;
	String titleText, contentText;
	/**
	 * Widget whose bounds the popup attaches to in setBounds; when null the popup is aligned on
	 * the screen by alignFlags instead.
	 */
	Object[] anchorArea;
	String anchorCorner; // unused if anchor is null
	private String[] labels;
	Vector overlays, commandList;
	private int alignFlags, popupWidth, popupHeight;
	public String leftLabel, rightLabel;
	boolean visible, useLayerHeight;

	/**
	 * Single-letter codes map to Graphics anchor bits: vertical "c", "t", "b" and horizontal "c",
	 * "l", "r". Any other string adds no bit for that axis, and setBounds then leaves the popup
	 * centred on it.
	 */
	public Popup(String hAlign, String vAlign, int pWidth, int pHeight, String target) {
		if (vAlign.equals("c")) {
			alignFlags |= Graphics.VCENTER;
		} else if (vAlign.equals("t")) {
			alignFlags |= Graphics.TOP;
		} else if (vAlign.equals("b")) {
			alignFlags |= Graphics.BOTTOM;
		}
		
		if (hAlign.equals("c")) {
			alignFlags |= Graphics.HCENTER;
		} else if (hAlign.equals("l")) {
			alignFlags |= Graphics.LEFT;
		} else if (hAlign.equals("r")) {
			alignFlags |= Graphics.RIGHT;
		}

		popupWidth = pWidth;
		popupHeight = pHeight;
		this.target = target;
		
		this.anchorArea = null;
		this.anchorCorner = null;
	}

	/**
	 * Keys 0 and 1 both set the left softkey and keys 2 and 3 the right, with the key name taken
	 * from WidgetLayout.softKeyNames at that index. Setting one side while the other has no label
	 * gives the other side an empty label and a null action, so after any call with a key from 0
	 * to 3 both labels are non-null.
	 */
	public final void setSoftkey(int key, String label, String action) {
		switch (key) {
			case 0:
			case 1:
				leftKeyName = "softkey." + WidgetLayout.softKeyNames[key];
				this.leftLabel = label;
				leftAction = action;
				if (rightLabel == null) {
					setSoftkey(2, "", null);
				}
				break;
			case 2:
			case 3:
				rightKeyName = "softkey." + WidgetLayout.softKeyNames[key];
				rightLabel = label;
				rightAction = action;
				if (leftLabel == null) {
					setSoftkey(0, "", null);
				}
		}
	}

	public final void setLabel(Object[] curr, String text) {
	}

	public final String getLabel(Object[] curr) {
		return "";
	}
	
	public final boolean isFocusable(Object[] curr) {
		return WidgetLayout.isInteractive(WidgetLayout.getChild(curr, 0));
	}
	
	/**
	 * Returns null until setText has been called; ids index a three-slot array, so only 0 to 2 are
	 * valid.
	 */
	public final String getItem(int id) {
		if (labels == null) {
			return null;
		}
		return labels[id];
	}
	
	/**
	 * The three label slots are allocated on first use.
	 */
	public final void setItem(int id, String label) {
		if (labels == null) {
			labels = new String[3];
		}
		labels[id] = label;
	}

	public final void childFocused(Object[] curr, Object[] parent) {
		WidgetLayout.setState(curr, 0);
	}

	public final void clearFocus(Object[] curr) {
		WidgetLayout.setState(curr, -1);
		WidgetLayout.clearFocus(WidgetLayout.getChild(curr, 0));
	}

	/**
	 * With checkOnly, a popup that is not in bounds reports false. Otherwise its state is reset to
	 * 0, focus is passed into the child in the given direction, and the popup always claims the
	 * move.
	 */
	public final boolean focusNext(Object[] curr, boolean forward, boolean checkOnly) {
		if (checkOnly) {
			if (!WidgetLayout.hasSize(curr)) {
				return false;
			}
		}
		WidgetLayout.setState(curr, 0);
		WidgetLayout.focusElement(WidgetLayout.getChild(curr, 0), forward, checkOnly);
		return true;
	}

	public final boolean growsAlong(Object[] curr, boolean vertical) {
		return WidgetLayout.growsAlong(WidgetLayout.getChild(curr, 0), vertical);
	}

	public final int getLayoutPass(Object[] curr) {
		return WidgetLayout.getLayoutPass(WidgetLayout.getChild(curr, 0));
	}

	public final boolean handleKey(Object[] curr, int key, int action) {
		return WidgetLayout.handleAction(WidgetLayout.getChild(curr, 0), key, action);
	}

	/**
	 * Relays out only when the popup's current size differs from popupWidth by popupHeight. The
	 * child is first laid out at the full popup size, and the popup then takes the child's
	 * measured size capped to that maximum.
	 */
	public final void setBounds(Object[] curr, int redX, int redY, int redW, int redH) {
		if (WidgetLayout.getWidth2(curr) != popupWidth || WidgetLayout.getHeight2(curr) != popupHeight) {
			Object[] child = WidgetLayout.getChild(curr, 0);

			WidgetLayout.setBounds(child, redX, redY, popupWidth, popupHeight);
			int padw = WidgetLayout.getWidth2(child);
			int padh = WidgetLayout.getHeight2(child);

			int wid = Math.min(padw, popupWidth);
			int hei = Math.min(padh, popupHeight);
			WidgetLayout.setWidth(curr, wid);
			WidgetLayout.setHeight(curr, hei);

			int screenWidth = WidgetLayout.canvas.getWidth();
			int screenHeight = WidgetLayout.canvas.getHeight();

			// Anchored case: the popup is placed against a corner of anchorArea, "br" when no
			// corner was given; e.g. "tr" puts its top-left at the anchor's right edge and top,
			// while "bl" puts its right edge at the anchor's left edge, just below it.
			if (anchorArea != null) {
				if (anchorCorner == null) {
					anchorCorner = "br";
				}

				int anchorX = WidgetLayout.getX(anchorArea);
				int anchorY = WidgetLayout.getY(anchorArea);

				int anchorW = WidgetLayout.getWidth2(anchorArea);
				int anchorH = WidgetLayout.getHeight2(anchorArea);
				
				int menuW = WidgetLayout.getWidth2(curr);
				int menuH = WidgetLayout.getHeight2(curr);
				int menuX;
				int menuY;

				if ("tl".equals(anchorCorner)) {
					menuX = anchorX - menuW;
					menuY = anchorY;
				} else if ("tr".equals(anchorCorner)) {
					menuX = anchorX + anchorW;
					menuY = anchorY;
				} else if ("br".equals(anchorCorner)) {
					menuX = anchorX + anchorW;
					menuY = anchorY + anchorH;
				} else if ("bl".equals(anchorCorner)) {
					menuX = anchorX - menuW;
					menuY = anchorY + anchorH;
				} else {
					// Any corner other than the four codes is rejected with ScriptError code 1.
					throw new ScriptError(1, "Invalid popup corner " + anchorCorner);
				}
				
				// Now adjust popup for sanity
				if (menuX + menuW > WidgetLayout.canvas.getWidth()) {
					// A popup running past the right or bottom edge is shifted back by the
					// overflow, e.g. menuX 200 with width 80 on a 240-wide canvas moves to 160;
					// the clamps to 0 that follow win when the popup is larger than the canvas.
					menuX -= (menuX + menuW) - WidgetLayout.canvas.getWidth();
				}
				if (menuX < 0) {
					menuX = 0;
				}
				if (menuY + menuH > WidgetLayout.canvas.getHeight()) {
					menuY -= (menuY + menuH) - WidgetLayout.canvas.getHeight();
				}
				if (menuY < 0) {
					menuY = 0;
				}
				
				// Finally, apply changes
				WidgetLayout.setX(curr, menuX);
				WidgetLayout.setY(curr, menuY);
				WidgetLayout.setBounds(WidgetLayout.getChild(curr, 0), menuX, menuY,
					popupWidth, popupHeight);
				redX = menuX;
				redY = menuY;
			} else {
				FormData form = WidgetLayout.findScreen(curr);

				// With useLayerHeight, vertical alignment uses the size of the owning form's layer
				// instead of the canvas height.
				if (useLayerHeight && form != null && form.softKeyMenu != null) {
					screenHeight = form.softKeyMenu.getTop();
				}
				// Screen-aligned case: start centred, e.g. a 100-wide popup on a 240-wide screen
				// gets x 70, then LEFT or RIGHT and TOP or BOTTOM bits override each axis
				// separately.
				redX = (screenWidth - wid) >> 1;
				redY = (screenHeight - hei) >> 1;
				if ((alignFlags & Graphics.LEFT) > 0) {
					redX = 0;
				} else if ((alignFlags & Graphics.RIGHT) > 0) {
					redX = screenWidth - wid;
				}
				if ((alignFlags & Graphics.TOP) > 0) {
					redY = 0;
				} else if ((alignFlags & Graphics.BOTTOM) > 0) {
					redY = screenHeight - hei;
				}
			}
			// Both branches end here: the popup takes the final position and the child is laid out
			// there at its own measured size rather than the popup maximum.
			WidgetLayout.setX(curr, redX);
			WidgetLayout.setY(curr, redY);
			WidgetLayout.setBounds(child, redX, redY, padw, padh);
		}
	}

	public final void paint(Object[] curr, GraphicsContext g) {
		// Painting is skipped when isOnCurrentScreen returns false; a positive flags value selects the
		// border style drawn around the popup before its child.
		if (WidgetLayout.isOnCurrentScreen(curr)) {
			int style = WidgetLayout.getFlags(curr);
			if (style > 0) {
				WidgetLayout.paintBorder(style, false, 
						WidgetLayout.getX(curr), WidgetLayout.getY(curr), 
						WidgetLayout.getWidth2(curr), WidgetLayout.getHeight2(curr), g);
			}
			WidgetLayout.paint(WidgetLayout.getChild(curr, 0), g);
		}
	}
}

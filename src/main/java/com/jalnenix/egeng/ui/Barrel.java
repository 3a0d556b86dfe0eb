/*
 * Shows a control's child elements as a cyclic strip, vertical or horizontal, in which one item
 * holds focus and a set number of items are laid out before it. Arrow keys go through handleKey to
 * moveBy, which changes the focused index and remembers the previous one. When a duration is set,
 * moveBy also records a slide distance and passes itself to WidgetLayout.setControl; nextStep then
 * turns the elapsed time into offsetX/offsetY for paint and, once the time is up, re-lays the
 * children from the new start index with arrangeItems. The element's state holds the focused child
 * index, or -1 once focus is cleared, and paint reads it to decide whether to draw the focus
 * image.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Barrel extends Control implements Scrollable {
        boolean vertical = true;
        Object[] items;
        int currentIndex;
        /**
         * Translation added to every item while a slide runs; nextStep sets it to the elapsed
         * share of slideX/slideY, and it is zero when no slide is running.
         */
        private int offsetX, offsetY;
        private int slideX, slideY;  // 2-d direction from current to previous, only one coordinate could be non-zero at a time
        private int previousIndex;  // where to start sliding to current
        
        
        private int focusLayer = 0;  // 0 draws the focus image below all items, 2 ("mid") between the other items and the focused one, 1 ("top") above all items
        /**
         * Number of items placed before the focused one; setBounds turns a negative value v into n
         * + v - 1, so -1 with five items becomes 3.
         */
        private int itemsBeforeFocus; 
        private String[] labels;
        private Image background;
        /**
         * Bits for edges where movement stops instead of wrapping: 0x10 blocks moving up from
         * index 0, 0x20 blocks moving down from the last item, and 4 and 8 are the horizontal
         * (left, right) counterparts; a blocked key is not consumed.
         */
        private int wrapStops;
        public Barrel(Object[] items, int itemsBeforeFoc, String backgroundImageName, String wrap, String focusLayer, boolean vertical) {
                super(items);
                this.items = items;
                // Slide length, compared against the time passed to nextStep; zero or less makes
                // moveBy re-lay the items at once.
                this.duration = 450;
                this.vertical = vertical;
                this.itemsBeforeFocus = itemsBeforeFoc;
                if ("mid".equals(focusLayer)) {
                        this.focusLayer = 2;
                } else if ("top".equals(focusLayer)) {
                        this.focusLayer = 1;
                }
                if (backgroundImageName != null) {
                        this.background = ImageCache.getImage(backgroundImageName);
                }
                // "v" sets both vertical stop bits (0x10 | 0x20) and "h" sets both horizontal ones
                // (4 | 8), so a wrap string containing both letters sets all four.
                if (wrap != null && wrap.indexOf("v") != -1) this.wrapStops |= 0x30;
                if (wrap != null && wrap.indexOf("h") != -1) this.wrapStops |= 0xc;
        }

        /**
         * Moves focus from the old child to the new one and stores the new index as the element
         * state, which paint and childFocused read as the focused index.
         */
        private void moveFocus(int newIdx) {
                int oldIdx = currentIndex;
                WidgetLayout.clearFocus(WidgetLayout.getChild(items, oldIdx));
                currentIndex = newIdx;
                WidgetLayout.focusElement(WidgetLayout.getChild(items, currentIndex), true, false);
                WidgetLayout.setState(items, currentIndex);
        }
 
        /** {@inheritDoc} */
        public final boolean isFocusable(Object[] e) {
                return true;
        }
       
        /** {@inheritDoc} */
        public final void childFocused(Object[] e, Object[] child) {
                // The stored state is the index that was focused before this call, or -1 if the
                // barrel had lost focus.
                int storedIdx = WidgetLayout.getState(e);
                // A null child means the barrel itself received focus, so focus is passed on to
                // the current child.
                if (child != null) {
                        this.currentIndex = WidgetLayout.indexOfChild(e, child);
                } else {
                        WidgetLayout.focusElement(WidgetLayout.getChild(e, currentIndex), true, false);
                        WidgetLayout.setState(e, currentIndex);
                }
                // Nothing more to do when the focused index did not change, which avoids clearing
                // the child that was just focused.
                if (storedIdx == currentIndex) return;
                if (storedIdx >= 0) WidgetLayout.clearFocus(WidgetLayout.getChild(e, storedIdx));
                WidgetLayout.setState(e, currentIndex);
                // Only when the barrel was previously unfocused is the parent told, so focus
                // changes inside the barrel do not travel up the tree.
                if (storedIdx == -1) WidgetLayout.childFocused(WidgetLayout.getParent(e), e);
        }

        public final void clearFocus(Object[] e) {
                WidgetLayout.clearFocus(WidgetLayout.getChild(e, currentIndex));
                // -1 marks the barrel as unfocused; paint and childFocused check for this value.
                WidgetLayout.setState(e, -1);
        }
        
        /** {@inheritDoc} */
        public final boolean focusNext(Object[] e, boolean forward, boolean fromPointer) {
                // A pointer can only focus the barrel after it has been laid out with a size;
                // keyboard focus always goes to the current child, whatever the direction.
                if (fromPointer && !WidgetLayout.hasSize(e)) return false;
                WidgetLayout.setState(e, this.currentIndex);
                WidgetLayout.focusElement(WidgetLayout.getChild(e, this.currentIndex), forward, fromPointer);
                return true;
        }

        /** {@inheritDoc} */
        public final boolean growsAlong(Object[] e, boolean vertical) {
                return true;
        }

        /** {@inheritDoc} */
        public final int getLayoutPass(Object[] e) {
                return 1;
        }


        /** {@inheritDoc} */
        public final boolean handleKey(Object[] e, int keyCode, int action) {
                	// A horizontal barrel maps LEFT/RIGHT onto UP/DOWN for moveBy and swaps the
                	// wrap bits for that one call: if the matching horizontal stop bit (4 or 8) is
                	// set, both vertical stop bits are set instead.
                	if (!this.vertical  && action != Canvas.FIRE) {
	                	int orgFlags = this.wrapStops; 
	                	try {
	                		switch (action) {
	                			case Canvas.LEFT: {
				                        // map the horizontal wrap-stop bit onto the bits checked by moveBy
				                        if ((this.wrapStops & 4) != 0)
				                                this.wrapStops = 48;
				                        else
				                                this.wrapStops = 0;

                        				// Example: with wrap "h" at index 0, LEFT sets wrapStops
                        				// to 48, so moveBy UP finds the 0x10 stop at index 0,
                        				// moves nothing and returns false, letting the key leave
                        				// the barrel.
                        				return this.moveBy(e, keyCode, Canvas.UP);
	                			}
		                		case Canvas.RIGHT: {
				                        if ((this.wrapStops & 8) != 0)
				                                this.wrapStops = 48;
				                        else
				                                this.wrapStops = 0;
	                			
	                        			return this.moveBy(e, keyCode, Canvas.DOWN);	                			
		                		}
		                		case Canvas.UP:	                			
		                		case Canvas.DOWN: {
		                				// In horizontal mode UP/DOWN never move items; they are
		                				// consumed unless the up stop bit 0x10 is set, in which
		                				// case they pass to the parent.
		                				if ((this.wrapStops & 0x10) == 0)
		                					return true;		                				
		                				return false;
		                			}
		                		default : 
			                			return false;
	                		}
	                		
	                	} finally {
		                	// Restores the configured bits after every branch, including the early
		                	// returns, so the temporary mapping never persists.
		                	this.wrapStops = orgFlags;	                	
	                	}                		
                }
                return moveBy(e, keyCode, action);
        }
        /**
         * Returns whether the key was consumed; a move happens only if it was consumed and the
         * index actually changed.
         */
        private boolean moveBy(Object[] e, int keyCode, int action) {
                boolean eat = false;
                Object[] sibling = null;
                int total = WidgetLayout.getChildren(this.items).size();
                int newIdx = this.currentIndex; 
                switch (action) {
                        case Canvas.UP:
                                // Adding total before taking the modulo keeps the index
                                // non-negative, e.g. total 5 and index 0 give 4.
                                newIdx = (total + this.currentIndex - 1) % total;
                                // Wrapping is refused only at the boundary: moving up from 0 with
                                // 0x10 set, or moving down onto index 0 with 0x20 set.
                                eat = (this.wrapStops & 0x10) == 0 || this.currentIndex != 0;
                                break;
                        case Canvas.DOWN:
                                newIdx = (this.currentIndex + 1) % total;
                                eat = (this.wrapStops & 0x20) == 0 || newIdx != 0;                                
                                break;
                        case Canvas.FIRE:
                                return WidgetLayout.handleAction(WidgetLayout.getChild(e, this.currentIndex), keyCode, action);
                        default:
                                // Other directions never move the focus; they are consumed unless
                                // the horizontal stop bit 4 is set.
                                eat = (this.wrapStops & 4) == 0;
                }

                if (eat && newIdx != this.currentIndex) {
                        previousIndex = currentIndex;
                        // Start indices are the first item of the strip before and after the move,
                        // kept in range by adding total before the modulo.
                        int oldStartIdx = (((this.currentIndex - this.itemsBeforeFocus) + total) % total);
                        int newStartIdx = (((newIdx - this.itemsBeforeFocus) + total) % total);
                        Object[][] arr = WidgetLayout.getChildArray(e);
                        // A key pressed during a running slide re-lays the items from the old
                        // start at its current position and moves focus, leaving the running slide
                        // and its offsets in place.
                        if (slideX != 0 || slideY != 0) { // press a key again before the transition is done
                                arrangeItems(oldStartIdx, WidgetLayout.getX(arr[oldStartIdx]), WidgetLayout.getY(arr[oldStartIdx]), arr);
                                moveFocus(newIdx);
                        } else {
                                moveFocus(newIdx);
                                if (duration > 0) {
                                        long startTime = System.currentTimeMillis();
                                        slideX = slideY = 0;                                        
                                        // DOWN slides the strip back by the size of the item
                                        // leaving at the front (a negative slide); UP slides it
                                        // forward by the size of the item entering at the front (a
                                        // positive slide).
                                        if (vertical) {
                                                if (action == Canvas.DOWN) {
                                                        slideY = - WidgetLayout.getHeight2(arr[oldStartIdx]);
                                                } else {
                                                        slideY = WidgetLayout.getHeight2(arr[newStartIdx]);
                                                }
                                        } else {
                                                if (action == Canvas.DOWN) {
                                                        slideX = - WidgetLayout.getWidth2(arr[oldStartIdx]);
                                                } else {
                                                        slideX = WidgetLayout.getWidth2(arr[newStartIdx]);
                                                }
                                        }
                                } else {
                                        // With no animation the items are re-laid at once from the
                                        // new start, at the position the old start item occupied.
                                        arrangeItems(newStartIdx, WidgetLayout.getX(arr[oldStartIdx]), WidgetLayout.getY(arr[oldStartIdx]), arr);
                                }
                                // Registering the control lets nextStep drive the slide until it
                                // returns -1.
                                if (duration > 0) WidgetLayout.setControl(e, this);                                
                                WidgetLayout.repaintElement(e);
                        }
                }

                return eat;
        }
        /** {@inheritDoc} */
        public void setBounds(Object[] e, int x, int y, int width, int height) {
                // Insets are read as left, top, right, bottom: indexes 0 and 2 are subtracted from
                // widths and 1 and 3 from heights.
                int[] decorationSizes = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(e))];
                Object[][] arr = WidgetLayout.getChildArray(e);

                int n = arr.length;
                WidgetLayout.setX(e, x);
                WidgetLayout.setY(e, y);

                //#ifdef ASSERT
                        if (itemsBeforeFocus >= n || itemsBeforeFocus <= -n) {
                                throw new ScriptError(1, "Barrel attribute 'items-before-foc' is out of the range [-n+1..n-1] where n is the number of items of the barrel component.");
                        }
                //#endif
                itemsBeforeFocus = (itemsBeforeFocus >= 0) ? itemsBeforeFocus : (n + itemsBeforeFocus - 1);
                // Items are re-positioned even when the size is unchanged, so moving the barrel
                // moves its children.
                arrangeItems(((currentIndex - itemsBeforeFocus) + n) % n, x + decorationSizes[0], y + decorationSizes[1], arr);
                if (WidgetLayout.getWidth2(e) == width && WidgetLayout.getHeight2(e) == height ) {
                        return;
                }
                int thisW = width - decorationSizes[0] - decorationSizes[2];
                int thisH = height - decorationSizes[1] - decorationSizes[3];
                // Each child gets an equal share along the strip axis, e.g. a vertical barrel 100
                // high with no insets and 4 items gives each item 25.
                int itemW = vertical ? thisW : thisW / arr.length;
                int itemH = vertical ? thisH / arr.length : thisH;
                // Starting far below zero makes maxw/maxh stay negative when every child grows on
                // that axis, so the tests below fall back to the given size.
                int maxw = -Integer.MAX_VALUE;
                int maxh = -Integer.MAX_VALUE;
                for (int i = 0; i < arr.length; i++) {
                        WidgetLayout.setBounds(arr[i], x + decorationSizes[0], y + decorationSizes[1], itemW, itemH);
                        if (!WidgetLayout.growsAlong(arr[i], false)) {
                                maxw = Math.max(maxw, WidgetLayout.getWidth2(arr[i]));
                        }
                        if (!WidgetLayout.growsAlong(arr[i], true)) {
                                maxh = Math.max(maxh, WidgetLayout.getHeight2(arr[i]));
                        }
                }
                maxw = maxw   + (decorationSizes[0] + decorationSizes[2]);
                maxh = maxh   + (decorationSizes[1] + decorationSizes[3]);
                // A vertical barrel shrinks its width to the widest fixed-width child plus insets
                // and keeps the given height; a horizontal one does the reverse.
                WidgetLayout.setWidth(e, (vertical && maxw > 0) ? maxw : width );
                WidgetLayout.setHeight(e, vertical ? height : maxh > 0 ? maxh : height);
        }
        
        /** {@inheritDoc} */
        public final void paint(Object[] e, GraphicsContext g) {
                Object[][] arr = WidgetLayout.getChildArray(e);
                Object[] centralItem = arr[currentIndex];
                // The element state is -1 after clearFocus, so the focus image is drawn only while
                // the barrel is focused.
                boolean focused = (WidgetLayout.getState(e) != -1);
                int count = arr.length;
                
                int[] decorationSizes = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(e))];
                int elx = WidgetLayout.getX(e);
                int ely = WidgetLayout.getY(e);
                
                int elw = WidgetLayout.getWidth2(e);
                int elh = WidgetLayout.getHeight2(e);
                
                WidgetLayout.clipTo(e, g);		                		
                int flags = WidgetLayout.getFlags(e);
                if (flags > 0) {
                        WidgetLayout.paintBorder(flags, focused, WidgetLayout.getX(e), WidgetLayout.getY(e), elw, elh, g);
                }

                // First item of the strip for the current focus; during a slide the children still
                // hold their pre-move positions, and nextStep re-lays them when the slide ends.
                int startIdx = (((this.currentIndex - this.itemsBeforeFocus) + count) % count);
                
            	WidgetLayout.pushClip(g, elx + decorationSizes[0], ely + decorationSizes[1], elw - decorationSizes[0] - decorationSizes[2], 
                		elh - decorationSizes[1] - decorationSizes[3]);
	            try {
	                // A positive slide (UP) draws the new start item once more just ahead of the
	                // item that follows it, moving with the offset, so it slides into view at the
	                // leading edge.
	                if (slideX > 0 || slideY > 0) {
	                        int fwdX = WidgetLayout.getX(arr[startIdx]);
	                        int fwdY = WidgetLayout.getY(arr[startIdx]);
	                        Object[] nextFirst = arr[(startIdx + 1) % count];
	                        
	                        if (slideX != 0 ) { 
	                                // first indicate that the following item will step out of bounds
	                                fwdX = WidgetLayout.getX(nextFirst) + offsetX - WidgetLayout.getWidth2(arr[startIdx]);
	                        } else if (slideY != 0) {
	                                fwdY = WidgetLayout.getY(nextFirst) + offsetY - WidgetLayout.getHeight2(arr[startIdx]);                                
	                        }
	                        paintItemAt(arr, startIdx, g, fwdX, fwdY);
	                }
	                if (slideX < 0 || slideY < 0) {
	                        int fwdFirst = (arr.length - 1 + startIdx) % count;
	                        // For a negative slide (DOWN) the leaving item is drawn just past the
	                        // last item of the previous arrangement, so it fills the trailing edge
	                        // while the strip moves back.
	                        int fwdPrevFirst = (arr.length - 1 + (((previousIndex - itemsBeforeFocus) + count) % count)) % count;
	                        int fwdX = WidgetLayout.getX(arr[fwdFirst]);
	                        int fwdY = WidgetLayout.getY(arr[fwdFirst]);
	                        if (slideX != 0 ) { 
	                                // first indicate that the following item will step out of bounds
	                                fwdX = WidgetLayout.getX(arr[fwdPrevFirst]) + WidgetLayout.getWidth2(arr[fwdPrevFirst]) + offsetX;
	                        } else if (slideY != 0) {
	                                fwdY = WidgetLayout.getY(arr[fwdPrevFirst]) + WidgetLayout.getHeight2(arr[fwdPrevFirst]) + offsetY;
	                        }
	                        paintItemAt(arr, fwdFirst, g, fwdX, fwdY);
	                }
	        		// Every item is painted shifted by the current slide offset, and the finally
	        		// block undoes the shift even if painting throws.
	        		g.translate(this.offsetX, this.offsetY);    		                
		        	try {                        
	                	// Focus-image placement follows focusLayer: below all items, between the
	                	// other items and the focused one, or above all items.
	                	if (this.focusLayer == 0 && null != background && focused) {
	                        	paintFocusImage(centralItem, g);
	                    }
		                for (int i = 0; i < arr.length; i++) {
		                        int idx = (i + startIdx) % count;
		                        if (idx != this.currentIndex) {
		                                paintItem(arr, idx, g);
		                        }
		                }
	                    if (this.focusLayer == 2 && null != background && focused) {
	                            paintFocusImage(centralItem, g);
	                    }
		                paintItem(arr, this.currentIndex, g);
	                    if (this.focusLayer == 1 && null != background && focused) {
                            paintFocusImage(centralItem, g);
	                    }
	        		} finally {
                        g.translate(-this.offsetX, -this.offsetY);    		                
	        		}
	            } finally {
	            		WidgetLayout.popClip(g);
	                    WidgetLayout.popClip(g);
	            }
        }
        /** {@inheritDoc} */
        public final void setLabel(Object[] e, String l) {
        }

        /** {@inheritDoc} */
        public final String getLabel(Object[] e) {
                return "";
        }

        /** {@inheritDoc} */
        public final String getItem(int idx) { return labels == null ? null : labels[idx]; }
        
        /** {@inheritDoc} */
        public final void setItem(int idx, String s) {
                if (labels == null) {
                        // The label array is created with three slots on first use; getItem
                        // returns null until then.
                        labels = new String[3];
                }
                labels[idx] = s;
        }

        /** {@inheritDoc} */
        public final int nextStep(long time) {
                // Once the elapsed time reaches duration, the slide state is reset, the items are
                // re-laid from the new start at the content origin, and -1 ends the animation.
                if (time >= duration) {
                        this.slideX = this.slideY = this.offsetX = this.offsetY = 0;                        
                        Object[][] arr = WidgetLayout.getChildArray(items);
                        int count = arr.length;
                        int startIdx = (((this.currentIndex - this.itemsBeforeFocus) + count) % count);
                        int[] decorationSizes = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(items))];

                        arrangeItems(startIdx, 
                                        WidgetLayout.getX(items) + decorationSizes[0], 
                                        WidgetLayout.getY(items) + decorationSizes[1], arr);
                        WidgetLayout.setControl(items, null);
                        WidgetLayout.repaintArea(WidgetLayout.getParent(items), 
                                        WidgetLayout.getX(items), WidgetLayout.getY(items), 
                                        WidgetLayout.getWidth2(items), WidgetLayout.getHeight2(items));
                        return -1;
                } else {
                        // Offset grows linearly with time, e.g. duration 450, slideY -30 and time
                        // 150 give offsetY -10.
                        offsetX = ((int) time * slideX) / duration;
                        offsetY = ((int) time * slideY) / duration;
                        WidgetLayout.beginRepaint();
                        WidgetLayout.repaintElement(items);
                        WidgetLayout.endRepaint();
                }
                return interval;
        }
        
        void paintItem(Object[][] arr, int idx, GraphicsContext g) {
                WidgetLayout.render(arr[idx], g);                                
        }

        /**
         * Paints an item at another position by translating by the distance from its stored
         * position, so its stored bounds stay unchanged.
         */
        private void paintItemAt(Object[][] arr, int idx, GraphicsContext g, int newx, int newy) {
                int deltaX = newx - WidgetLayout.getX(arr[idx]);
        		int deltaY = newy - WidgetLayout.getY(arr[idx]);
        		g.translate(deltaX, deltaY);
	            try {
	                paintItem(arr, idx, g);                
        		} finally {
                    g.translate(-deltaX, -deltaY);                
        		}
        }
        
        private void paintFocusImage(Object[] centralItem, GraphicsContext g) {
        		// calculate focus position based on text's position since image is center aligned
				final int RENDER_ANCHOR = Graphics.HCENTER | Graphics.VCENTER;
        		// Adding the full slide and removing the offset cancels paint's translation, so
        		// the image is centred where the focused item will end up and stays still while
        		// items move.
        		int focusx = WidgetLayout.getX(centralItem) + this.slideX - this.offsetX;
        		int focusy = WidgetLayout.getY(centralItem) + this.slideY - this.offsetY;	        		
                focusx = focusx + WidgetLayout.getWidth2(centralItem) / 2;
                focusy = focusy + WidgetLayout.getHeight2(centralItem) / 2;
	            g.drawImage(background, focusx, focusy, RENDER_ANCHOR);
        }
        
        /**
         * Lays the items end to end from startIdx, wrapping around the array and keeping each
         * item's size; vertical strips advance y by each height, horizontal ones x by each width.
         */
        void arrangeItems(int startIdx, int topx, int topy, Object[][] arr) {
                int n = arr.length;
                for (int i = 0; i < n; i++) {
                        int j = (i + startIdx) % n;
                        int w = WidgetLayout.getWidth2(arr[j]);
                        int h= WidgetLayout.getHeight2(arr[j]);
                        WidgetLayout.setBounds(arr[j], topx, topy, w, h);
                        if (vertical) {
                                topy += h;
                        } else {
                                topx += w;
                        }
                }
        }
}

/*
 * Full-screen GameCanvas that sends key presses to the current FormData and paints that form
 * through an off-screen GraphicsContext. Forms draw into the buffer via repaintRegion, and paint
 * copies the buffer to the screen under repaintLock, which a resize also holds to replace the
 * buffer, so drawing and copying never interleave.
 * The "double-buffer" and "synch-repaint" properties, read once per instance, choose between a
 * separate buffer or one wrapping the screen graphics, and between flushing at once or queuing a
 * platform repaint. The current form is the one carried by the last command listener set.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class PartialRepaintCanvas extends GameCanvas {

	private Graphics screenGraphics = null;
	private GraphicsContext buffer = null;
	private Object repaintLock = new Object();
	private FormData currentScreen;
	private boolean doubleBuffer = "true".equals(WidgetLayout.getProperty("double-buffer", "true"));
	private boolean synchRepaint = "true".equals(WidgetLayout.getProperty("synch-repaint", "false"));
	
	/**
	 * Known soft key codes laid out in pairs, even indexes for the first soft key and odd for the
	 * second. findSoftKeyCodes may overwrite the first pair, and since the array is static, that
	 * affects every instance.
	 */
	private static final int[] softKeyCodes = new int[] {-6, -7, -21, -22, 
		21, 22, -21, -19, -1, -4, 105, 106, -202, -203};

	private void findSoftKeyCodes() {
		/*
		 * Find the softkey codes.
		 */
		for (int i = -127; i < 128; i++) {
			// getKeyName throws for codes the device does not define, so each failure is swallowed
			// and the scan goes on across -127 to 127.
			try {
				String name = getKeyName(i);
				
				// A name containing SOFT and 1 goes to slot 0, SOFT and 2 to slot 1; later matches
				// overwrite earlier ones.
				if (name.toUpperCase().indexOf("SOFT") != -1) {
					if (name.indexOf("1") != -1) {
						softKeyCodes[0] = i;
					} else if (name.indexOf("2") != -1) {
						softKeyCodes[1] = i;
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	PartialRepaintCanvas() {
		super(false);
		setFullScreenMode(true);
		
		findSoftKeyCodes();
		createBuffer(getWidth(), getHeight());
	}
	
	public void setCommandListener(CommandListener xl) {
		if (WidgetLayout.shownCommandCount > 0) {
			// The listener reaches the platform only when commands are pending. Its context
			// becomes the form that receives keys and paint calls, and that form is resized to the
			// canvas at once.
			super.setCommandListener(xl);
		}
		currentScreen = ((ScriptError)xl).getContext();
		if (currentScreen != null) {
			currentScreen.resize(getWidth(), getHeight());
		}
	}

	/**
	 * Resize the buffer for the new dimensions.
	 */
	public void sizeChanged(int w, int h) {
		createBuffer(w, h);
		if (currentScreen != null) {
			currentScreen.resize(w, h);
		}
	}

    protected void keyPressed(int keyCode) {
    	if (currentScreen == null) {
    		return;
    	}

    	int action = gameAction(keyCode);
    	
		// When the form has no commands of its own, a non-directional key matching a soft key code
		// is posted as notice "soft1" or "soft2" by index parity, e.g. -7 at index 1 gives
		// "soft2", and the form never sees the key.
		if (currentScreen.commands.size() == 0 &&
				(action != UP && action != DOWN && action != LEFT && action != RIGHT)) {
			
			for (int i = 0; i < softKeyCodes.length; i++) {
				if (keyCode == softKeyCodes[i]) {
					if (i % 2 == 0) {
						this.currentScreen.reportNotice("soft1");
					} else {
						currentScreen.reportNotice("soft2");
					}
					return;
				}
			}
		}
		currentScreen.handleKey(keyCode, action);
    }
    
    protected void keyRepeated(int keyCode) {
    	if (currentScreen == null) {
    		return;
    	}
    	currentScreen.handleKey(keyCode, gameAction(keyCode));
    }

    /** The game action of the key, or 0 where the platform has none for it. */
    private int gameAction(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (Throwable e) {
			return 0;
		}
    }

    protected void keyReleased(int keyCode) {
    }
    
    protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}


	/**
	 * Create the buffer to be used for repainting.
	 */
	private void createBuffer(int width, int height) {
		// Called from the constructor and from sizeChanged, so the buffer tracks the latest canvas
		// size.
		synchronized(repaintLock) {
			screenGraphics = getGraphics();
			if (doubleBuffer) {
				buffer = GraphicsContext.create(width, height);
			} else {
				buffer = GraphicsContext.wrap(screenGraphics);
			}
		}
	}

	/**
	 * Paint the current screen.
	 */
	public void paint(Graphics g) {
		if (doubleBuffer) {
			synchronized(repaintLock) {
				buffer.renderTo(g);
			}
		} else {
			super.paint(g);
		}
	}

	/*
	 * Re-draw a part of the screen.
	 */
	public final void repaintRegion(int x1, int y1, int width, int height) {
		// repaint offscreen buffer
		synchronized(repaintLock) {
			// The clip limits painting to the requested region. With no current form, a delayed
			// popup is painted alone, and paint errors are printed rather than thrown so the
			// screen update below still happens.
			buffer.setClip(x1, y1, width, height);
			try {
	    		if (currentScreen != null) {
	    			currentScreen.paintTo(buffer);
	    		} else if (WidgetLayout.delayedPopup != null) {
	    			WidgetLayout.paint(WidgetLayout.delayedPopup, buffer);
	    		}
	    	} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
		
		// Synchronous mode copies the region to the screen and flushes it now; otherwise the
		// platform repaints later through paint.
		if (synchRepaint) {
			// Draw the board on the screen, using the offscreen buffer
			if (doubleBuffer) {
				synchronized(repaintLock) {
					screenGraphics.setClip(x1, y1, width, height);
					buffer.renderTo(screenGraphics);
				}
			}
			flushGraphics(x1, y1, width, height);
		} else {
			repaint(x1, y1, width, height);
		}
	}

	public void hideNotify() {
		// break thread lock
		synchronized (repaintLock) {
			// Wakes one thread waiting on repaintLock when the canvas is hidden.
			repaintLock.notify();
		}
	}

	public final void repaintAll() {
		repaintRegion(0, 0, getWidth(), getHeight());
	}
}

/*
 * Holds the state of one script screen: its root widget, a stack of frames shown over it, its
 * variables and named actions, and the commands and canvas it shows on. update shows it only after
 * init has run and it is flagged finished, moving commands over and laying out and repainting the
 * whole area. Painting and redrawing act only while it is WidgetLayout's current page. Variable
 * reads go through getString and getVariable, which dispatch on a leading '*', '.' or '$', and
 * each read binds the form to a registered key prefix so markDirty can flag it later.
 */
package com.jalnenix.egeng.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class FormData {
	public boolean paused, closed;
	public int width, height;

	public Object[] root;

	public Vector commandActions;
	/**
	 * Commands taken from the even positions of the init vector, which swapCommands installs on
	 * the canvas.
	 */
	public Vector commands;
	/**
	 * Frames painted over root in order; the last one is the top frame that receives keys.
	 */
	public Vector stack;
	public SoftKeyMenu softKeyMenu;
	public Canvas canvas;
	
	public Hashtable variables;
	public Hashtable actions;
	
	/**
	 * Maps each registered key prefix to the forms that have read a variable starting with it.
	 */
	static Hashtable registry;

	boolean dirty = false;
	boolean ready, finished;
	/**
	 * True only while swapCommands changes commands, so resize calls in that window are ignored.
	 */
	private boolean updating;

	/**
	 * Binds the variables, commands and actions of this form and picks its canvas.
	 */
	public final void init(Hashtable variables, Vector commandActions, Hashtable actions, boolean useDisplayCanvas) {
		this.variables = variables;
		this.commandActions = commandActions;
		this.actions = actions;
		
		stack = new Vector();
		commands = new Vector();
		
		// The incoming vector alternates commands and their actions, e.g. six entries give commands
		// the entries at 0, 2 and 4.
		if (commandActions.size() != 0) {
			//Refer to the commands, insted of the pairs
			for (int i = 0, n = commandActions.size() / 2; i < n; i++) {
				commands.addElement(commandActions.elementAt(i << 1));
			}
		}
		// useDisplayCanvas picks the display canvas over the default one; the form's size starts as
		// that canvas's size.
		canvas = useDisplayCanvas ? WidgetLayout.getDisplayCanvas() : WidgetLayout.getDefaultCanvas();
			
		width = canvas.getWidth();
		height = canvas.getHeight();
		ready = true;
	}

	/**
	 * Shows this form if it is ready, open and finished.
	 */
	public final void update() {
		if (ready && !closed && finished) {
			// A form that is already current on a visible canvas is only reshown and its tasks
			// resumed, skipping relayout.
			if (WidgetLayout.isCurrentPage(this) && canvas.isShown()) {
				WidgetLayout.showCanvas(canvas);
				TaskScheduler.resumeForGroup(this);
				return;
			}

			// Set default command listener.
			swapCommands(commands, canvas);
			
			// Layout runs under paintLock, the same lock paintTo takes, so a paint
			// never sees a half-laid-out tree.
			synchronized (WidgetLayout.paintLock) {
				WidgetLayout.setBounds(root, 0, 0, width, height);
			}
			TaskScheduler.resumeForGroup(this);
			WidgetLayout.currentForm = this;
			WidgetLayout.showCanvas(canvas);
			// endRepaint sits in finally so a failing addDirtyArea cannot leave the repaint batch
			// open.
			WidgetLayout.beginRepaint();
			try {
				WidgetLayout.addDirtyArea(0, 0, width, height);
			} finally {
				WidgetLayout.endRepaint();
			}
		}
	}

	/**
	 * This method does not grab locks.
	 */
	public final void resize(int width, int height) {
		if (updating) {
			return;
		}
		this.width = width;
		this.height = height;
		if (root != null && WidgetLayout.isCurrentPage(this)) {
			redraw(true);
		}
	}

	/**
	 * Moves the commands from the previously shown displayable to dst
	 * and installs the command listener.
	 * 
	 * @return whether the displayable changed
	 */
	private boolean swapCommands(Vector commands, Canvas dst) {
		Vector previousCommands = WidgetLayout.shownCommands;
		Displayable previousCanvas = WidgetLayout.canvas;

		updating = true;
		try {
			if (previousCommands != null) {
				// Commands of the previously shown canvas are removed from the last one back to
				// the first.
				for (int i = previousCommands.size() - 1; i >= 0; i--) {
					previousCanvas.removeCommand((Command)previousCommands.elementAt(i));
				}
			}
			if (commands.size() > 0) {
				for (int i = 0, n = commands.size(); i < n; i++) {
					dst.addCommand((Command)commands.elementAt(i));
				}
			}
			// Recording the new commands and canvas here is what lets the next swap remove exactly
			// these commands.
			WidgetLayout.shownCommands = commands;
			WidgetLayout.canvas = dst;
		} finally {
			updating = false;
			// shownCommandCount is set before setCommandListener because PartialRepaintCanvas hands the
			// listener to the platform only when that count is positive.
			WidgetLayout.shownCommandCount = commands.size();
			dst.setCommandListener(ScriptError.forContext(this));
		}
		return previousCanvas != dst;
	}
	
    /**
     * Lays out the root and the stacked frames again, repainting them if mustClear is set.
     */
    public final void redraw(boolean mustClear) {
    	// Root always fills the form; each stacked frame is laid out again at its own current
    	// position and size and repainted only when mustClear is set.
    	if (root != null) {
			WidgetLayout.setBounds(root, 0, 0, width, height);
    		
    		if (mustClear) {
    			drawRegion(0, 0, width, height);
    		}
    	}

    	if (stack != null && stack.size() > 0) {
    		for (Enumeration e = stack.elements(); e.hasMoreElements(); ) {
    			Object[] sel = (Object[])e.nextElement();
    			int xx = WidgetLayout.getX(sel);
    			int yy = WidgetLayout.getY(sel);
    			int bound_width = WidgetLayout.getWidth2(sel);
    			int bound_height = WidgetLayout.getHeight2(sel);
    			
		    	WidgetLayout.setBounds(sel, xx, yy, bound_width, bound_height);
    				
    			if (mustClear) {
	    			drawRegion(xx, yy, bound_width, bound_height);
    			}
		    }
    	}
    }

    /**
     * Passes a key to the top frame unless the event queue is busy.
     */
	public final void handleKey(int key, int action) {
		Object[] target = getTopFrame();
		// Keys are dropped while the event queue is busy. Any exception from the handler becomes a
		// ScriptError passed to handleError instead of reaching the canvas.
		if (target == null || WidgetLayout.messageThread.queue.isBusy()) {
			return;
		}
        WidgetLayout.beginRepaint();
        try {
			if (!WidgetLayout.handleAction(target, key, action)) {
				return;
			}
        } catch (Throwable e) {
        	WidgetLayout.handleError(new ScriptError(0, "Handle key", e));
        	return;
        } finally {
        	WidgetLayout.endRepaint();
        }
	}

    /**
     * Paints this form, its stacked frames and a pending popup, if this form is the current page.
     */
	public final void paintTo(GraphicsContext brush) {
		synchronized (WidgetLayout.paintLock) {
			try {
				if (!WidgetLayout.isCurrentPage(this)) {
					return;
				}

				// A popup overlays the form
				boolean hasMenu = !paused &&
					WidgetLayout.delayedPopup != null &&
					ProgressTask.isReady();

				// While a popup is shown the form beneath is not painted at all; otherwise root is
				// painted first, then stack frames over it in order, and any popup is detached
				// from this form.
				if (!hasMenu) {
					// No menu. Paint the form as normal.
					if (root != null) {
						WidgetLayout.paint(root, brush);
						if (stack != null && stack.size() > 0) {
			    			for (Enumeration e = stack.elements(); e.hasMoreElements(); ) {
			    				WidgetLayout.paint((Object[])e.nextElement(), brush);
			    			}
						}
					}
				}
				if (hasMenu) {
					WidgetLayout.setDisplay(WidgetLayout.delayedPopup, this);
					WidgetLayout.paint(WidgetLayout.delayedPopup, brush);
				} else if (WidgetLayout.delayedPopup != null) {
					// Detach the popup from this form.
					WidgetLayout.setDisplay(WidgetLayout.delayedPopup, null);
				}
			} catch (ScriptError e2) {
        		// Paint errors are stored in WidgetLayout.pendingError and a post with no form or
        		// notice is queued, so failures surface on the event queue rather than on the
        		// paint thread.
        		WidgetLayout.pendingError = e2;
        		WidgetLayout.messageThread.post(null, null);
			} catch (Throwable e2) {
				WidgetLayout.pendingError = new ScriptError(0, "paint", e2);
				WidgetLayout.messageThread.post(null, null);
			}
        }
	}

	public final void reportError(String notice) {
		// Null notices are ignored; reportNotice below instead drops notices while the queue is
		// busy.
		if (notice != null) {
			WidgetLayout.messageThread.post(this, notice);
		}
	}

	public final void reportNotice(String notice) {
		if (!WidgetLayout.messageThread.queue.isBusy()) {
			WidgetLayout.messageThread.post(this, notice);
		}
	}
	
	public final void runAction(String target) {
        int i = 0;
        try {
        // Runs the commands stored under the action name in order, yielding the thread between
        // them; an unknown name or a form before init does nothing. Errors carry the action name
        // and the 1-based index of the failing command, e.g. a failure in the third command ends
        // with ":3".
        if (target != null && ready) {
            Vector actions = (Vector) this.actions.get(target);
            if (actions != null) {
            	int j = actions.size();
				for (; i < j; i++) {
                    Object[] command = (Object[]) actions.elementAt(i);
                    Thread.yield();
                    ScriptError.runCommand(command, this);
                }
            }
        }
        } catch (ScriptError e) {
        	e.appendMessage(", action '" + target + "':" + (i + 1));
        	throw e;
        } catch (Throwable e) {
        	throw new ScriptError(0, "Error running action '" + target + "':" + (i + 1), e);
        } finally {
        	if ("".equals(target)) {
                finished = true;
        	}
        }
	}
	
    /**
     * Repaints the given region if this form is the current page.
     */
    public final void drawRegion(int x, int y, int width, int height) {
    	if (!WidgetLayout.isCurrentPage(this) || width <= 0 || height <= 0) {
    		return;
    	}
    	WidgetLayout.beginRepaint();
    	try  {
    		WidgetLayout.addDirtyArea(x, y, width, height);
    	} finally {
        	WidgetLayout.endRepaint();
    	}
    }

    /**
     * Returns the top frame on the stack, if the stack is non-empty, or the root, otherwise.
     * 
     */
	public final Object[] getTopFrame() {
		return (stack != null && stack.size() > 0) ? (Object[]) stack.lastElement() : root;
	}

	/**
     * Registers each value in 'keys' as a prefix; a form that reads a variable
     * with that prefix is bound to it and can then be marked as "dirty".
     * 
     * @param keys a list of prefix strings
     */
    public static final void registerKeys(String[] keys) {
        // Each call replaces the form list of every given prefix with an empty one, so registering
        // a prefix again drops the forms bound to it.
        if (registry == null) {
            registry = new Hashtable();
        }
        for (int i = 0; i < keys.length; i++) {
            registry.put(keys[i], new Vector());
        }
    }

    /**
     * Sets the 'dirty' flag of each form bound to a variable matching the given key.
     * @param key
     */
    public static void markDirty(String key) {
        // An unregistered key throws rather than doing nothing, and only forms listed under that
        // exact prefix string are marked.
        if (registry == null || !registry.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        Vector v = (Vector) registry.get(key);
        for(int i = 0; i<v.size(); i++) {
            ((FormData) v.elementAt(i)).dirty = true;
        }
    }
    
	private void trackVariable(String key) {
        if (registry == null) return;
        
        // Binds this form to the first registered prefix of the key.
        for(Enumeration e = registry.keys(); e.hasMoreElements();) {
            String prefix = (String) e.nextElement();
            // Hashtable key order is not defined, so when two registered prefixes both match,
            // which one gets the form is not fixed; a form joins a list at most once.
            if (!key.startsWith(prefix)) {
                continue;
            }
            Vector v = (Vector) registry.get(prefix);
            if (!v.contains(this)) {
                v.addElement(this);
            }
            break;
        }
	}
	
	public final Object getVariable(String var) {
		Object ret;
		// '*' names resolve as properties, others from the form's variable table; a missing value
		// is ScriptError code 3, and only found variables are tracked.
		if (var.startsWith("*")) {
			ret = ScriptError.resolveProperty(var.substring(1));
		} else {
			ret = variables.get(var);
		}
		if (ret == null) {
			throw new ScriptError(3, "Variable " + var + " not found");
		}
		trackVariable(var);
		return ret;
	}
	
	public final String getString(String var) {
		if (var == null) {
			throw new ScriptError(3, "Variable not specified");
		}
		if (var.startsWith("*")) { // Property variable
			String ret;
			// A property that resolves to null fails on toString, and that NullPointerException
			// becomes the empty string.
			try {
				ret = ScriptError.resolveProperty(var.substring(1)).toString();
			} catch (NullPointerException e) {
				ret = new String("");
			}
			trackVariable(var);
			return ret;
		}
		// '.' reads a stored value and '$' an attribute, the latter giving "" when absent.
		if (var.startsWith(".")) {
			String ret = ScriptError.readValue(var.substring(1));
			trackVariable(var);
			return ret;
		}
	    if (var.startsWith("$")) { // look for it in the attributes
	    	String ret = ScriptError.attributes.containsKey(var.substring(1)) ? 
	    			(String)ScriptError.attributes.get(var.substring(1))
	    			: "";
    		trackVariable(var);
    		return ret;
	    }
	    
		// A plain name that is not a form variable falls back to the attribute of that name, or
		// ""; a form variable is read as its widget's text.
		if (!hasVariable(var)) {
			String ret;
			if (ScriptError.attributes.containsKey(var)) {
				ret = (String)ScriptError.attributes.get(var);
			} else {
				ret = "";
			}
			trackVariable(var);
			return ret;
		}
		Object[] curr = (Object[])getVariable(var);
		String ret = WidgetLayout.getText(curr);
		trackVariable(var);

		return ret;
	}
	
	/**
	 * Sets a '*' property, a '.' value, a widget variable or an attribute.
	 */
	public final void setVariable(String key, String value) {
		if (key == null) {
			throw new ScriptError(3, "Variable not specified");
		}
		if (value == null) {
			throw new NullPointerException("value null");
		}

		if (key.startsWith("*")) {
			ScriptError.setProperty(key.substring(1), value);
			
			// Update the ui.
			Vector bind = ScriptError.getBindings(key);
			
			if (bind != null && !bind.isEmpty()) {
				
				WidgetLayout.beginRepaint();
				for (Enumeration e = bind.elements(); e.hasMoreElements(); ) {
					Object[] curr = (Object[])e.nextElement();
					
					if (curr != null) {					
						WidgetLayout.setText(curr, value);
						WidgetLayout.repaintElement(curr);
					}
				}
				WidgetLayout.endRepaint();
			}
		} else if (key.startsWith(".")) {
		    ScriptError.writeValue(key.substring(1), value);
		} else if (!key.startsWith("$")) {
			if (hasVariable(key)) { // If the variable exists, set its widget text
				Object[] item = (Object[])getVariable(key);
				// The repaint batch is opened only for widgets attached to a parent, and the
				// method returns so no attribute is created.
				if (WidgetLayout.getParent(item) != null) {
					WidgetLayout.beginRepaint();
				}
				WidgetLayout.setText(item, value);
				if (WidgetLayout.getParent(item) != null) {
					WidgetLayout.endRepaint();
				}
				return;
			}
		} else {
			key = key.substring(1); // Strip the $
		}

        // Must create an attribute variable.
        if (value.length() == 0) { // If no value, remove it
            ScriptError.attributes.remove(key);
        	return;
        }

 		// Plain names that are not form variables and '$' names, with the prefix stripped, both
 		// end here; e.g. setVariable("$name", "") removes attribute "name", while a non-empty
 		// value stores it.
 		ScriptError.attributes.put(key, value);
	}
	
	public final boolean hasVariable(String var) {
		return variables.containsKey(var);
	}
}

/*
 * Canvas that passes painting and key presses to the FormData taken from its command listener,
 * which must be a ScriptError. Until setCommandListener has run, screen is null, so paint and
 * keyPressed do nothing.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private FormData screen;

    GameCanvas() {
    }

    public final void setCommandListener(CommandListener listener) {
        // The platform listener is registered only when WidgetLayout.shownCommandCount is
        // positive, but the screen below is taken either way.
        if (WidgetLayout.shownCommandCount > 0) {
            super.setCommandListener(listener);
        }

        this.screen = ((ScriptError) listener).getContext();

        if (this.screen != null) {
            this.screen.resize(getWidth(), getHeight());
        }
    }

    protected final void keyPressed(int keyCode) {
        if (this.screen != null) {
            // With an empty stack, this group of key codes is reported as the "soft1" notice and
            // the next group as "soft2". With anything on the stack, every key goes to handleKey
            // along with its game action.
            if ((this.screen.stack.size() == 0) &&
                    ((keyCode == -21) || (keyCode == -6) || (keyCode == 21) || (keyCode == -1))) {
                this.screen.reportNotice("soft1");
            } else if ((this.screen.stack.size() == 0) &&
                    ((keyCode == -22) || (keyCode == -7) || (keyCode == 22) ||
                            (keyCode == -4))) {
                this.screen.reportNotice("soft2");
            } else {
                this.screen.handleKey(keyCode, getGameAction(keyCode));
            }
        }
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    public final void paint(Graphics g) {
        if (this.screen != null) {
            this.screen.paintTo(GraphicsContext.wrap(g));
        }
    }
}

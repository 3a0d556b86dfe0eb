// Stand-in for JSR 135's javax.microedition.media.control.VideoControl, which MicroEmulator's media
// subset lacks. Nothing there implements it: Player.getControl("VideoControl") gives null.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);
}

/*
 * Plays one media clip at a time through the media API and, when a video widget is set, shows its
 * video on the canvas over that widget. mmaPlayClip closes any earlier player, then builds a new
 * one from cached bytes, a class resource or a URL. It realizes the player, sets up the
 * VideoControl, then prefetches and starts it. activePlayer is set only when video is shown, and
 * repositionVideo uses it to move the picture. Play and stop report caught exceptions as a message
 * string and return an empty string on success.
 */
package com.jalnenix.egeng.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/** Media handling functionality. */
class MediaPlayerHandler extends ScriptError {
    /** A single video player per application. */
    private static Player player;

    /** An active player. */
    private static volatile Player activePlayer;

    /**
     * Created once on the first play and attached to every new player.
     */
    private static VideoPlayerListener playerListener;

    /** Check if a player is open. */
    protected final boolean isPlayerOpen() {
        // Checks player rather than activePlayer, so an audio-only clip also counts as open.
        return (player != null);
    }

    protected final void repositionVideo() {
        // The volatile field is read once, so the null check and the later use see the same
        // player.
        Player player = activePlayer;
        if (player == null) {
            return;
        }
        // find the video control
        VideoControl vc = (VideoControl)player.getControl("VideoControl");
        if (vc != null && videoElement != null) {
            positionVideo(vc);
        }
    }

    /** Play MMA URL. */
    protected final String mmaPlayClip(String url, String type) {
        try {
            // An empty type becomes null, which lets Manager work out the content type from the
            // stream.
            if (type.length() == 0) {
                type = null;
            }
            // stop if already playing
            if (player != null) {
                // Only one player exists, so the previous one is stopped and closed before the new
                // one is made.
                player.stop();
                player.close();
                player = null;
                activePlayer = null;
            }
            // A name without a colon has no scheme and is looked up locally, first in the cache
            // and then as a class resource.
            if (url.indexOf(':') == -1) {
                // local URL with no prefix
                byte[] buffer = cacheGet(url);
                InputStream dis = null;
                if (buffer != null) {
                    // get from bank
                    dis = new ByteArrayInputStream(buffer);
                } else {
                    // a local uri - use classloader
                    dis = getClass().getResourceAsStream(url);
                }
                // When neither the cache nor the resources hold the name, resolveUrl turns it into
                // a URL for Manager.
                if (dis == null) {
                    // try the url
                    player = Manager.createPlayer(resolveUrl(url));
                } else {
                    player = Manager.createPlayer(dis, type);
                }
            } else {
                player = Manager.createPlayer(url);
            }
            // The clip plays once.
            player.setLoopCount(1);
            if (playerListener == null) {
                playerListener = new VideoPlayerListener();
            }
            player.addPlayerListener(playerListener);
            // Controls are only available once a player is realized, so this must precede
            // getControl.
            player.realize();
            // find the video control
            VideoControl videoControl =
                (VideoControl)player.getControl("VideoControl");
            if (videoControl != null && videoElement != null) {
                // Direct video draws onto the canvas. Size and position are set before the video
                // is made visible.
                videoControl.initDisplayMode(
                        VideoControl.USE_DIRECT_VIDEO, WidgetLayout.canvas);
                updateVideoSize(videoControl);
                positionVideo(videoControl);
                videoControl.setVisible(true);
                WidgetLayout.serviceRepaints();
                // Set only for shown video, so repositionVideo does nothing for audio.
                activePlayer = player;
            }
            // play
            player.prefetch();
            player.start();
        } catch (Exception err) {
            return "Failed to start media, " + "reason " + err +
                ", message " + err.getMessage();
        }
        // An empty string signals success.
        return "";
    }

    /** Stop MMA playback. */
    protected final String videoStop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                activePlayer = null;
            }
            // unblank the screen
            if (videoElement != null) {
                // Hands focus back to the video widget after playback ends or if no player was
                // open.
                WidgetLayout.revealFocus(videoElement);
            }
        } catch (Exception err) {
            return "Failed to stop media, " + "reason " + err +
                ", message " + err.getMessage();
        } finally {
            // dispose the resources
            player = null;
            // Runs on success and failure alike, so a failed close still leaves no player
            // recorded.
            activePlayer = null;
        }
        return "";
    }

    /** Update the video control size. */
    static void updateVideoSize(VideoControl control) {
        // The widget is resized and its parent relaid out only when the clip's source size differs
        // from the widget's, so an unchanged size costs no layout pass.
        int w = control.getSourceWidth();
        int h = control.getSourceHeight();
        if (WidgetLayout.getWidth2(videoElement) != w ||
            WidgetLayout.getHeight2(videoElement) != h)
        {
            // set new size
            WidgetLayout.setWidth(videoElement, w);
            WidgetLayout.setHeight(videoElement, h);
            // signal that the layout should be revalidated
            WidgetLayout.relayout(WidgetLayout.getParent(videoElement));
        }
    }

    /** Position the video control. */
    static void positionVideo(VideoControl control) {
        int x = WidgetLayout.getX(videoElement);
        int y = WidgetLayout.getY(videoElement);
        // Walks up from the widget's parent to the root, subtracting each scroll pane's offset.
        // E.g. y 300 inside a pane scrolled by 120 gives 180.
        for (Object[] child = videoElement;
             (child = WidgetLayout.getParent(child)) != null &&
             WidgetLayout.getType(child) != WidgetLayout.T_ROOT;)
        {
            if (WidgetLayout.getType(child) == WidgetLayout.T_SCROLL) {
                ScrollPane scrollPane = (ScrollPane)child[WidgetLayout.HANDLER];
                // account for the screen scroll also
                x -= scrollPane.offsetX;
                y -= scrollPane.offsetY;
            }
        }
        // handle special case for Nokia 6260 and 6600
        FormData innerScreen = WidgetLayout.currentForm;
        String platform = WidgetLayout.platform == null ? "" : WidgetLayout.platform;
        if ((platform.startsWith("Nokia6260") ||
             platform.startsWith("Nokia6600")) &&
            innerScreen != null &&
            innerScreen.height > 144)
        {
            // For the two platform prefixes above, with a form taller than 144, the video is moved
            // up by 44.
            y -= 44;
        }
        control.setDisplayLocation(x, y);
    }
}

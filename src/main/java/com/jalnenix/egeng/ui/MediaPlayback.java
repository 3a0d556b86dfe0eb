/*
 * Plays one decoded media clip at a time through a single static Player shared by every instance.
 * Both methods return an empty string on success and an error text on any exception instead of
 * throwing.
 */
package com.jalnenix.egeng.ui;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MediaPlayback extends ScriptError {
    private static Player player;

    protected final String mmaStart(String encodedData, String mediaType) {
        try {
            byte[] data = WidgetLayout.decodeData(encodedData, true);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // An empty type becomes null, which lets Manager.createPlayer work out the content
            // type from the data.
            if (mediaType.length() == 0) {
                mediaType = null;
            }

            // A clip that is still playing is stopped and closed first, so starting a clip
            // replaces the previous one.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }

            player = Manager.createPlayer(stream, mediaType);
            // A loop count of 1 plays the clip once.
            player.setLoopCount(1);
            player.realize();
            player.start();
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Failed to start media, reason " + ex +
                    ", message " + ex.getMessage();
        }
    }

    protected final String mmaStop() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }

            return "";
        } catch (Exception ex) {
            return "Failed to stop media, reason " + ex +
                    ", message " + ex.getMessage();
        }
    }
}

/*
 * When playback starts or the video size changes, resizes and repositions the video through
 * MediaPlayerHandler and requests a repaint, but only while ScriptError.videoElement is set.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

final class VideoPlayerListener implements PlayerListener {
  public final void playerUpdate(Player player, String event, Object eventData) {
    VideoControl control;
    
    if (event == "started" || event == "sizeChanged") {
      control = (VideoControl) player.getControl("VideoControl");
      // Players without a video control are ignored.
      if (control != null) {
        if (ScriptError.videoElement != null) {
          MediaPlayerHandler.updateVideoSize(control);
          MediaPlayerHandler.positionVideo(control);
          WidgetLayout.serviceRepaints();
        }
      }
    }
  }
}

package com.jalnenix.egeng.ui;

class PlatformLinkHandler extends ScriptError {
    /** Hand the URL to the platform; exit when the platform asks for it. */
    final String platformRequest(String url) {
        try {
            if (WidgetLayout.midlet.platformRequest(url)) {
                WidgetLayout.midlet.notifyDestroyed();
            }
        } catch (Exception err) {
            return "Failed to call, " + "reason " + err +
                ", message " + err.getMessage();
        }
        return "";
    }

}

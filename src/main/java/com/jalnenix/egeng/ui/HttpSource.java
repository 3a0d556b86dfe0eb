/*
 * Animator with no element that holds an HTTP connection and closes it once elapsed time reaches
 * duration, ending the animation.
 */
package com.jalnenix.egeng.ui;

import javax.microedition.io.HttpConnection;

/**
 * Модуль ожидания результата web-query
 */
public final class HttpSource extends Animator {
    private HttpConnection connection;

    public HttpSource(HttpConnection conn) {
        super(null);
        connection = conn;
    }

    public final int nextStep(long param) {
        if (param >= duration) {
            WidgetLayout.closeConnection(connection);
            return -1;
        }
        return interval;
    }
}

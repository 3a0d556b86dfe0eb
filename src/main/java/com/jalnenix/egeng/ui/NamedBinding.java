/*
 * Holds a text label for a named binding in the widget tree and does nothing else: every layout,
 * focus, key and paint call is a no-op that reports false, zero or null. getLabel and setLabel
 * share the one text field, which never holds null.
 */
package com.jalnenix.egeng.ui;

// This class represents a named ui object binding
// without any particular function
public class NamedBinding implements Scrollable {

    // Widget text, for mutatable elements
    String text;

    /**
     * Null text is stored as the empty string, the same rule setLabel follows.
     */
    public NamedBinding(String text) {
        this.text = (text == null) ? "" : text;
    }

    public void setLabel(Object[] curr, String text) {
        this.text = (text == null) ? "" : text;
    }

    public String getLabel(Object[] curr) {
        return text;
    }

    /**
     * The id-based text is separate from the label and is always null here.
     */
    public final String getItem(int id) {
        return null;
    }

    public final void setItem(int id, String label) {
    }

    public final boolean isFocusable(Object[] curr) {
        return false;
    }

    public final void childFocused(Object[] curr, Object[] parent) {
    }

    public final void clearFocus(Object[] curr) {
    }

    public final boolean focusNext(Object[] curr, boolean forward, boolean checkOnly) {
        return false;
    }

    public final boolean growsAlong(Object[] curr, boolean vertical) {
        return false;
    }

    public final int getLayoutPass(Object[] curr) {
        return 0;
    }

    public final boolean handleKey(Object[] curr, int key, int action) {
        return false;
    }

    public final void setBounds(Object[] curr, int redX, int redY, int redW, int redH) {
    }

    public final void paint(Object[] curr, GraphicsContext g) {
    }
}

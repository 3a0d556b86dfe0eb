/*
 * Declares the callbacks a widget behaviour implements, each taking the node it acts on: focus,
 * key handling, layout bounds, painting, and label and item text. ScrollPane is one
 * implementation.
 */
package com.jalnenix.egeng.ui;

public interface Scrollable {

	boolean isFocusable(Object[] node);

	void childFocused(Object[] node, Object[] child);

	void clearFocus(Object[] node);

	boolean focusNext(Object[] node, boolean forward, boolean wrap);

	boolean growsAlong(Object[] node, boolean vertical);

	int getLayoutPass(Object[] node);

	boolean handleKey(Object[] node, int keyCode, int action);

	void setBounds(Object[] node, int x, int y, int width, int height);
	
	void paint(Object[] node, GraphicsContext gc);

	void setLabel(Object[] node, String text);

	String getLabel(Object[] node);

	String getItem(int index);

	void setItem(int index, String value);
}

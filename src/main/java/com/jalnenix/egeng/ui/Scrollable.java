package com.jalnenix.egeng.ui;

public interface Scrollable {

	boolean isEmpty(Object[] node);

	void layout(Object[] node, Object[] child);

	void scrollToEnd(Object[] node);

	boolean focusNext(Object[] node, boolean forward, boolean loop);

	boolean isHandled(Object[] node, boolean ev);

	int getFlags(Object[] node);

	boolean handleKey(Object[] node, int code, int type);

	void setBounds(Object[] node, int left, int top, int right, int bottom);
	
	void paint(Object[] node, GraphicsContext n);

	void setLabel(Object[] node, String title);

	String getLabel(Object[] node);

	String getText(int line);

	void setText(int line, String title);
}

package com.jalnenix.egeng.ui;

/**
 * Simple message queue implementation
 */
final class MessageQueue {

	/** array list of pending objects */
	private java.util.Vector items = new java.util.Vector();

	/**
	 * push an object to the tail of the queue
	 */
	public synchronized final void push(Object object) {
		items.addElement(object);
	}

	/**
	 * pop an object from the head of the queue.
	 */
	public synchronized final Object pop() {
		Object object = items.elementAt(0);
		items.removeElementAt(0);
		return object;
	}

	/**
	 * return true if queue is empty
	 */
	public synchronized final boolean isEmpty() {
		return items.isEmpty();
	}

}

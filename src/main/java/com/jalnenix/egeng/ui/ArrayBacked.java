/*
 * A Control that never schedules another step, always reports ready and paints nothing.
 */
package com.jalnenix.egeng.ui;

final class ArrayBacked extends Control
{
    ArrayBacked(Object[] base)
    {
	super(base);
    }


    public int nextStep(long time)
    {
	return -1;
    }


    public boolean isReady()
    {
	return true;
    }


    public void paint(Object[] element, GraphicsContext g)
    {
    }
}

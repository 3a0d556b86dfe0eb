/*
 * MIDlet whose screen is the launcher canvas; it keeps the application that canvas starts so it
 * can tell whether that application still runs.
 */
package com.jalnenix.egeng.vmlayer;

import com.sonyericsson.ams.Application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameStarter extends MIDlet
{
	Application application;

	public GameStarter()
	{
	}

	public void startApp()
	{
		Display display = Display.getDisplay(this);
		display.setCurrent(new LauncherCanvas(this));
	}

	public void pauseApp()
	{
		// Nothing to do here.
	}

	public void destroyApp(boolean unconditional)
	{
		// Nothing to handle here.
	}

	final boolean isRunning()
	{
		// Nothing started here means false; otherwise a started application or status 0 counts as
		// running.
		return application != null && (application.isStarted() || application.getStatus() == 0);
	}
}

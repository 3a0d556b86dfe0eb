/*
 * Full-screen canvas on the handler side of a launch. When shown, it takes any pending invocation
 * and starts the named application through the application manager. With no pending invocation, it
 * waits briefly and ends the MIDlet once nothing runs. Painting only draws a centered splash
 * image.
 */
package com.jalnenix.egeng.vmlayer;

import com.sonyericsson.ams.ApplicationManager;

import java.io.InputStream;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LauncherCanvas extends Canvas
{
	private final GameStarter starter;

	public LauncherCanvas(GameStarter starter)
	{
		this.starter = starter;
		this.setFullScreenMode(true);
	}

	public final void showNotify()
	{
		try
		{
			ApplicationManager manager = ApplicationManager.getApplicationManager();
			
			ContentHandlerServer server = Registry.getServer(starter.getClass().getName());
			Invocation invoc = server.getRequest(false);
			if (invoc == null)
			{
				if (!starter.isRunning())
				{
					starter.notifyDestroyed();
				}
				else
				{
					// Polls four times, 175 ms apart (i = 0, 175, 350, 525), so it waits at most
					// about 700 ms, stopping early once the application is no longer started.
					for (int i = 0; i < 700; i += 175)
					{
						Thread.sleep(175);
						if (!starter.application.isStarted())
							break;
						Thread.yield();
					}
					if (!starter.isRunning())
						starter.notifyDestroyed();
				}
			}
			else
			{
				String[] args = invoc.getArgs();
				// Arguments are suite name, vendor and entry class, in the order launchMidlet in
				// MidletSuite sets them.
				starter.application = manager.startApplication(args[0], args[1], args[2]);
			}
		}
		catch (Exception e)
		{
			// Any failure here ends the MIDlet, including a getServer lookup for a handler that is
			// not registered.
			starter.notifyDestroyed();
		}
	}

	public final void hideNotify()
	{
	}
	
	protected final void paint(Graphics g)
	{
		try
		{
			// A missing image makes createImage throw, which the catch below absorbs, leaving the
			// screen blank.
			InputStream in = this.getClass().getResourceAsStream("/img/first.png");
			Image image = Image.createImage(in);
			in.close();
			if (image != null)
				g.drawImage(image, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		catch (Exception e)
		{
			// Ignore if anything fails.
		}
	}
}

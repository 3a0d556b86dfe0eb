/*
 * MIDlet entry point that runs WidgetLayout startup once on a new thread and calls
 * WidgetLayout.shutdown when destroyed.
 */
package com.jalnenix.midlets;

import com.jalnenix.egeng.ui.WidgetLayout;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable{
	private boolean started;
	public Main(){
		Display.getDisplay(this);
	}

	public void startApp() {
		new Thread(this).start();
	}
	public void run() {
		// startApp may run again after a pause; this flag keeps later threads from starting the
		// layout twice.
		if(!started){
			started=true;
			WidgetLayout.startMidlet(this);
		}
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
		WidgetLayout.shutdown();
	}

}

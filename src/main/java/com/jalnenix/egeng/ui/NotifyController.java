/*
 * Reacts to download notifications by switching screens and publishing progress text as shared
 * resources. Kinds 0 and 4 reset the shown flag and open the popup page; kinds 1 and 2 open the
 * done page once, until a 0 or 4 resets the flag. The constructor records itself as the static
 * instance that updateProgress checks.
 */
package com.jalnenix.egeng.ui;

public final class NotifyController
{
	private boolean downloadShown = false;
	private String popupPage, donePage;

	public NotifyController(String popup, String done)
	{
		popupPage = popup;
		donePage = done;
		instance = this;
	}

	public final void handleNotify(int kind, JarDownloader downloader, String msg)
	{
		// Any failure while switching screens is printed and dropped, so the caller of
		// handleNotify never sees it.
		try {

		this.downloader = downloader;
		if (msg == null) msg = "";

		if (kind == 0 || kind == 4)
		{
			downloadShown = false;

			WidgetLayout.popScreen();

			ScriptError.openScreen(popupPage, null);
		}
		else if (downloadShown == false && (kind == 1 || kind == 2))
		{
			downloadShown = true;

			WidgetLayout.putResource("*download_message", msg);
			WidgetLayout.popScreen();
			WidgetLayout.putResource("*teaser_text", "");

			ImageItem.image = null;
			ImageItem.sprite = null;
			WidgetLayout.putResource("*teaser_text", "");

			ScriptError.openScreen(donePage, null);
		}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void updateProgress(int percent)
	{
		try {
			// published first, so a failing animation step does not hold the percentage back
			WidgetLayout.putResource("*progress_percent", percent + "%");
			// The frame advances only once a controller exists and holds an animation item.
			if (instance != null && instance.animation != null)
			{
				ImageItem item = this.animation;
				long now;
				// advance the animation at most once per millisecond
				if (ImageItem.sprite != null && (now = System.currentTimeMillis()) - ImageItem.lastFrameTime > 0L)
				{
					ImageItem.lastFrameTime = now;
					ImageItem.sprite.nextFrame();
					WidgetLayout.beginRepaint();
					WidgetLayout.repaintElement(item.element);
					WidgetLayout.endRepaint();
				}
			}
		} catch (Exception e) {}
	} 

	ImageItem animation;

	static NotifyController instance;
	static JarDownloader downloader;
}

/*
 * Static entry points for the suite layer. Descriptor bytes become a downloadable MidletSuite, and
 * the device's installed applications are listed as installed suites. Free storage and the
 * download block size are also reported. The application manager is fetched lazily and shared with
 * MidletSuite.install.
 */
package com.jalnenix.egeng.vmlayer;

import com.jalnenix.egeng.ui.PropertiesFile;
import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MidletSuiteManager
{
	private MidletSuiteManager()
	{
		// Not instantiable
	}
	
	/**
	 * Package-visible so MidletSuite.install reuses the same instance; null until first needed.
	 */
	static ApplicationManager applicationManager;

	public static MidletSuite createMidletSuite(byte[] buffer) throws MidletSuiteException
	{
		try
		{
			// Descriptor lines are parsed with ':' separating key from value, as in a JAD file.
			final PropertiesFile descr = new PropertiesFile(new ByteArrayInputStream(buffer), ':');
			return new MidletSuite(descr);
		}
		catch (IOException ioe) 
		{
			throw new MidletSuiteException(ioe.getMessage());
		}
	}

	public static MidletSuite[] getMidletSuiteList()
	{
		if (applicationManager == null)
			applicationManager = ApplicationManager.getApplicationManager();

		Application[] applications;
		if ((applications = applicationManager.getApplications(1)) != null)
		{
			MidletSuite[] midletSuites = new MidletSuite[applications.length];
			
			for (int i = 0; i < applications.length; i++)
			{
				midletSuites[i] = new MidletSuite(applications[i]);
			}
			
			return midletSuites;
		}
		// A null list from the manager is passed on as null, not as an empty array.
		return null;
	}

	public static int getFreeStorageSpace() 
	{
		FileConnection fileConnection = null;
		try
		{
			// the approximate available space
			fileConnection = (FileConnection) Connector.open("file:///c:/system/");
			long available;
			available = fileConnection.availableSize();
			// Clamped to int: 3,000,000,000 bytes becomes Integer.MAX_VALUE, while -1 and I/O
			// failures both give 0.
			int size = (available > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) available);
			
			if (size == -1) 
				return 0;
			else 
				return size;
		}
		catch (IOException e)
		{
			// ignore
		}
		finally
		{
			try
			{
				if (fileConnection != null)
					fileConnection.close();
			}
			catch (IOException e)
			{
			}
		}
		return 0;
	}

	public static int getHttpBlockSize() 
	{
		return 1024;
	}
}

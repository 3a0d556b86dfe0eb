/*
 * Wraps one suite in one of two states: a parsed descriptor awaiting download, or an application
 * already installed. A download runs startDownload (called lazily by the first write), then write
 * for each JAR chunk, then install. Install either commits through the platform installer and
 * swaps the descriptor for the installed application, or cancels. Installed suites can be queried,
 * launched through a content handler invocation that LauncherCanvas receives, or deleted. Checked
 * failures are rethrown as MidletSuiteException through sneakyThrow.
 */
package com.jalnenix.egeng.vmlayer;

import com.jalnenix.egeng.ui.PropertiesFile;
import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.Installer;
import com.sonyericsson.ams.InvalidDescriptorException;
import com.sonyericsson.ams.InvalidResourceException;
import com.sonyericsson.ams.NoSuchApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class MidletSuite
{
	// Suite properties
	public static final String NAME = "MIDlet-Name";
	public static final String VERSION = "MIDlet-Version";
	public static final String VENDOR = "MIDlet-Vendor";
	public static final String JAR_URL = "MIDlet-Jar-URL";
	public static final String JAR_SIZE = "MIDlet-Jar-Size";
	public static final String DESCRIPTION = "MIDlet-Description";
	public static final String ICON = "MIDlet-Icon";
	public static final String INFO_URL = "MIDlet-Info-URL";
	public static final String DATA_SIZE = "MIDlet-Data-Size";
	public static final String INSTALL_NOTIFY = "MIDlet-Install-Notify";
	public static final String DELETE_CONFIRM = "MIDlet-Delete-Confirm";
	public static final String DELETE_NOTIFY = "MIDlet-Delete-Notify";

	// EGE specific properties.
	public static final String CATEGORY = "EGE-Category";
	public static final String GAME_ID = "EGE-GameID";

	public static final int OTA_SUCCESS = 900;
	public static final int OTA_USER_CANCEL = 902;
	
	/**
	 * Each constructor sets only one of descriptor and application; install replaces the
	 * descriptor with the installed application when the lookup succeeds.
	 */
	private PropertiesFile descriptor;
	private Application application;
	/**
	 * Installer and both streams exist only between the first write and install, which clears
	 * them.
	 */
	private Installer installer;
	private OutputStream jadStream;
	private OutputStream jarStream;

	/**
	 * starterClassName must equal GameStarter's class name, because LauncherCanvas looks up its
	 * handler server by that name; the type and ID tag both the registration and each invocation.
	 */
	private static String launcherType = "application/jalnenix-game-launcher";
	private static String launcherId = "jalnenix.midlet.launcher";
	private static String mainClassName = "com.jalnenix.midlets.Main";
	private static String starterClassName = "com.jalnenix.egeng.vmlayer.GameStarter";
	
	MidletSuite(PropertiesFile descriptor)
	{
		this.descriptor = descriptor;
	}

	MidletSuite(Application application)
	{
		this.application = application;
	}
	
	public boolean isErasable()
	{
		if (application != null)
		{
			return application.isDeletable();
		}
		return false;
	}

	/**
	 * A SecurityException is swallowed and leaves some fields null, so the next write fails with
	 * IOException; other failures are rethrown as IOException.
	 */
	public void startDownload()
	{
		try
		{
			installer = ApplicationManager.getApplicationManager().getInstaller(true);

			jadStream = installer.addJad("jad-" + System.currentTimeMillis());
			jarStream = installer.addJar("jar-" + System.currentTimeMillis());

			jadStream.write(descriptor.toString().getBytes("UTF-8"));
			jadStream.flush();
		}
		catch (SecurityException ignore)
		{
			// Blocking access
		}
		catch (UnsupportedEncodingException ignore)
		{
			// Unlikely to happen
		}
		catch (IOException ioe)
		{
			throw MidletSuite.<RuntimeException>sneakyThrow(ioe);

		}
		catch (Exception e)
		{
			throw MidletSuite.<RuntimeException>sneakyThrow(new IOException(e.getMessage()));
		}
	}

	public void write(byte[] data, int start, int size) throws IOException
	{
		// Download starts lazily only when all three are null; after a partial setup the check
		// below throws instead, naming each value.
		if (jadStream == null && jarStream == null && installer == null)
			startDownload();
		
		if (jadStream != null && jarStream != null && installer != null)
			jarStream.write(data, start, size);
		else
			throw new IOException(" jad os: " + jadStream + " jar os: " + jarStream + " installer: " + installer);
	}

	public String getAppProperty(String propertyName)
	{
		if (application != null)
		{
			if (NAME.equals(propertyName))
				return application.getSuiteName();
			else if (VENDOR.equals(propertyName))
				return application.getVendor();
			else
				return application.getProperty(propertyName);
		}
		else
			return descriptor.getProperty(propertyName);
	}

	public InputStream getResourceAsStream(String name)
	{
		try
		{
			if (application != null)
			{
				return application.getResourceAsStream(name);
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return null;
	}

	public void launchMidlet(int id) throws MidletSuiteException
	{
		try
		{
			// Entry points are numbered from 1: id 1 selects getEntryPoints()[0], and an
			// out-of-range id ends as MidletSuiteException.
			String className = application.getEntryPoints()[id - 1].className;

			String vendor = application.getVendor();
			String name = application.getSuiteName();
			
			Invocation invoc = new Invocation(null);
			invoc.setURL(null);
			invoc.setType(launcherType);
			invoc.setID(launcherId);
			invoc.setArgs(new String[] { name, vendor, className });
			
			Registry registry = Registry.getRegistry(mainClassName);
			try
			{
				// getServer throws ContentHandlerException when the starter is not registered, so
				// registration happens only then; a failed registration is ignored and invoke
				// reports any resulting error.
				Registry.getServer(starterClassName);
			}
			catch (ContentHandlerException che)
			{
				// Have to register
				try
				{
					registry
							.register(starterClassName, new String[] { launcherType }, null, null, null, launcherId, null);
				}
				catch (ClassNotFoundException cnfe)
				{}
				catch (ContentHandlerException che_re)
				{}
			}

			registry.invoke(invoc);
		}
		catch (NoSuchApplicationException e)
		{
			throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getMessage()));

		}
		catch (Exception e)
		{
			throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getMessage()));
		}
	}
	
	public int install(boolean confirmed)
	{
		if (confirmed)
		{
			try
			{
				jadStream.close();
			}
			catch (Exception ignore)
			{}
			try
			{
				jarStream.close();
			}
			catch (Exception ignore)
			{}
			try
			{
		        installer.start();
		        try
		        {
		        	// Name and vendor are read while application is still null, so they come from
		        	// the descriptor; only after that is the descriptor dropped. If the lookup
		        	// fails, the suite keeps its descriptor and application stays null.
		        	String name = getAppProperty(MidletSuite.NAME);
		        	String vendor = getAppProperty(MidletSuite.VENDOR);

		        	// Use the ApplicationManager instance shared with MidletSuiteManager.
	        		if (MidletSuiteManager.applicationManager == null)
	        			MidletSuiteManager.applicationManager = ApplicationManager.getApplicationManager();
	        		
		        	application = MidletSuiteManager.applicationManager.getApplication(name, vendor);
		        	descriptor = null;
		        }
		        catch (Exception e) {}
			}
			catch (InvalidDescriptorException e)
			{
				throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getMessage()));
			}
			catch (InvalidResourceException e)
			{
				throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getMessage()));
			}
			catch (IllegalStateException e)
			{
				throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getMessage()));
			}
			catch (Exception e)
			{
				throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getClass() + " " + e.getMessage()));
			}
			finally
			{
				// Clearing the session in every outcome lets a later write begin a fresh download.
				installer = null;
				jarStream = null;
				jadStream = null;
			}

			return OTA_SUCCESS;
		}
		else
		{
			// Cancelling relies on a session opened by an earlier write or startDownload.
			installer.cancel();
			installer = null;
			jarStream = null;
			jadStream = null;

			return OTA_USER_CANCEL;
		}
	}

	public void uninstall()
	{
		try
		{
			ApplicationManager manager = ApplicationManager.getApplicationManager();
	        // On a descriptor-only suite application is null, and the failure surfaces as
	        // MidletSuiteException.
	        manager.deleteApplication(application.getSuiteName(), application.getVendor());
		}
		catch (Exception e)
		{
			throw MidletSuite.<RuntimeException>sneakyThrow(new MidletSuiteException(e.getMessage()));
		}
	}

	public int getStorageSize() 
	{
		try
		{
			if (application != null)
			{
				return application.getSize();
			}
			
			String dataSize = getAppProperty(DATA_SIZE);
			// Without an installed application the size comes from the descriptor: JAR size 50000
			// plus data size 2000 gives 52000. A missing or non-numeric JAR size makes parseInt
			// throw, returning 0.
			int jarSize = Integer.parseInt(getAppProperty(JAR_SIZE));

			if (dataSize != null)
			{
				jarSize += Integer.parseInt(dataSize);
			}

			return jarSize;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// Throws a checked exception from a method that does not declare it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the checked exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}

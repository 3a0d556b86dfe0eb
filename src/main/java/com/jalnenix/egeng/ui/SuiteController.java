package com.jalnenix.egeng.ui;

import com.jalnenix.egeng.vmlayer.MidletSuite;
import com.jalnenix.egeng.vmlayer.MidletSuiteException;
import com.jalnenix.egeng.vmlayer.MidletSuiteManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

final class SuiteController {

	/**
	 * Returns the index of the cached suite whose property key has the given
	 * value and, if key2 is given, whose property key2 has value2; -1 if none.
	 */
	static int findSuiteIndex(String key, String value, String key2, String value2) {
		if (key == null || value == null)
			throw new NullPointerException();
		// second key and value must be given together
		if (key2 != null && value2 == null || key2 == null && value2 != null)
			throw new NullPointerException();
		if (suites != null) {
			for (int i = 0, length = suites.length; i < length; i++) {
				MidletSuite suite = suites[i];
				if (value.equals(suite.getAppProperty(key))) {
					if (key2 == null)
						return i;
					if (value2.equals(suite.getAppProperty(key2)))
						return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns true if a suite with the given name and vendor is known.
	 */
	public static boolean isSuiteInstalled(String name, String vendor) {
		if (name == null || vendor == null)
			throw new NullPointerException("EgeNGWorker: both name and vendor must be set in "
					+ name + ", " + vendor);
		return findSuiteIndex("MIDlet-Name", name, "MIDlet-Vendor", vendor) != -1;
	}

	/**
	 * Returns the usage count of the cached suite matching the given
	 * properties, 0 if there is none and -1 on error.
	 */
	static int getSuiteUsage(String key, String value, String key2, String value2) {
		if (key == null || value == null)
			throw new NullPointerException();
		if (key2 != null && value2 == null || key2 == null && value2 != null)
			throw new NullPointerException();
		MidletSuite found = null;
		if (suites != null) {
			for (int i = 0, length = suites.length; i < length; i++) {
				MidletSuite suite = suites[i];
				if (value.equals(suite.getAppProperty(key))) {
					if (key2 == null || value2.equals(suite.getAppProperty(key2))) {
						found = suite;
						break;
					}
				}
			}
		}
		try {
			return countEntries(found, loadEntries());
		} catch (Exception ignore) {
			return -1;
		}
	}

	/**
	 * Returns the installed MIDlet suites, sorted by usage. The list is cached
	 * until resetSuites() is called.
	 */
	public static synchronized MidletSuite[] getSortedSuites(boolean checkExpiration) {
		if (suites == null) {

			// get entries
			String[] entries = null;
			try {
				entries = loadEntries();
			} catch (Exception ignore) {
				entries = new String[0];
			}
			// count usage
			try {
				suites = MidletSuiteManager.getMidletSuiteList();
				if (suites == null)
					throw new NullPointerException();

				int suiteCount = suites.length;
				int[] counts = new int[suiteCount << 1];
				MidletSuite[] sortedSuites = suites;

				// sort by usage: usage counts go to the even array elements,
				// suite indexes to the odd ones.
				try {
					int sz = 0;

					for (int iSort = 0; iSort < suiteCount; iSort++) {

						int iNext = countEntries(sortedSuites[iSort], entries);
						if (iNext > -1) {
							// figure out where iNext goes
							int iPos = 0;
							while (iPos < sz && iNext < counts[iPos])
								iPos += 2;
							// move mappings
							System.arraycopy(counts, iPos, counts, iPos + 2, sz
									- iPos);
							counts[iPos++] = iNext;
							counts[iPos] = iSort;
							sz += 2;
						} else {
							counts[sz++] = 0;
							counts[sz++] = iSort;
						}
					}

					// reorder the suites by following the permutation cycles
					boolean[] swapped = new boolean[suiteCount];
					int iSort = 0;
					do {
						// follow one cycle
						MidletSuite swapVar = sortedSuites[iSort];
						int iSwap = findPosition(iSort, counts);
						while (!swapped[iSwap]) {
							if (iSwap != iSort) {
								MidletSuite swapTemp = sortedSuites[iSwap];
								sortedSuites[iSwap] = swapVar;
								swapVar = swapTemp;
							}
							swapped[iSwap] = true;
							iSort = iSwap;
							iSwap = findPosition(iSwap, counts);
						}
						// find next non-swapped
						for (iSort = 0; iSort < suiteCount; iSort++) {
							if (!swapped[iSort])
								break;
						}
					} while (iSort < suiteCount);
				} catch (Exception ignore) {
					// whatever goes wrong here, 0 is good enough
					for (int i = 0; i < sortedSuites.length; i++) {
						counts[i << 1] = 0;
						counts[(i << 1) + 1] = i;
					}
				}
			} catch (Exception ignore) {
				// apparently there are no midlet suites on this system
				suites = null;
			}
		}
		return suites;
	}

	/**
	 * helper, return position index of entry i in a Map.
	 */
	private static int findPosition(int i, int[] map) {
		int cb = map.length;
		for (int iSort = 1; iSort < cb; iSort += 2) {
			if (map[iSort] == i)
				return iSort >> 1;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Uninstalls the suite held in a context var; an error message is appended
	 * to buffer if uninstalling fails.
	 */
	public static void uninstallSuite(String contextVar, StringBuffer buffer) {

        try {
			MidletSuite suite = null;
			if (contextVar != null) {
				suite = (MidletSuite) WidgetLayout.getResourceObject(contextVar);
			}
			if (suite != null) {
				try {
					suite.uninstall();
					try
					{
						int id = Integer.parseInt(contextVar.substring(13, contextVar.indexOf('.', 13)));
						ScriptError.removeSuite(id);
					}
					catch(java.lang.Exception swallow)
					{
						//Swallow this 
					}
				} catch (Throwable e) {
					String message = e.getMessage();
					if (message == null || "".equals(message)) {
						message = "error during uninstall";
						}
					buffer.append(message);
				} finally {
					FormData.markDirty("*Midlet");
				}
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"EgeNGWorker: context var doesn't contain a MIDletSuite object");
		}

	}

	/**
	 * Invalidates cached midlet information.
	 */
	public static void resetSuites() {
        suites = null;
        ScriptError.scanSuites();
	}

	/**
	 * Deletes a message.
	 */
	public static void removeMessage(String string) {

		try {
			Integer messageId = null;
			if (string != null) {
				messageId = (Integer) WidgetLayout.getResourceObject(string);
			}
			if (messageId != null) {
				try {
					PurchaseStore.removeInboxMessage(messageId);
					ScriptError.refreshMessages();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"EgeNGWorker: context var doesn't contain a message key object");
		}

	}

	/**
	 * Mark a message as read.
	 */
	public static void markMessageRead(String string) {

		try {
			Integer messageId = null;
			if (string != null) {
				messageId = (Integer) WidgetLayout.getResourceObject(string);
			}
			if (messageId != null) {
				try {
					PurchaseStore.markInboxMessage(messageId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"EgeNGWorker: context var doesn't contain a message key object");
		}

	}

	/**
	 * Closes the purchase stores.
	 */
	public static void closeStores() {
		PurchaseStore.closeStores();
	}

	
	/** cached suite list, null until loaded */
	private static MidletSuite[] suites;

	/** * generate a key for a midlet of the suite */
	private static String suiteKey(MidletSuite suite, int iMidlet) {
		String name = suite.getAppProperty("MIDlet-Name");
		String vendor = suite.getAppProperty("MIDlet-Vendor");
		// generate key
		StringBuffer key = new StringBuffer();
		key.append(':').append(name).append(vendor).append(Integer.toString(iMidlet));
		return key.toString();
	}

	/**
	 * get MIDlet usage entries from storage
	 */
	private static String[] loadEntries() {
		try {
			String userString = PurchaseStore.getUserName();
			Vector collection = ScriptError.split(userString, '\n');
			String[] entries = new String[collection.size()];
			collection.copyInto(entries);
			return entries;
		} catch (IndexOutOfBoundsException notFound) {
		} catch (RecordStoreFailure notAvailable) {
		}
		// on error we simply have no entries. Nothing else
		// would work.
		return new String[0];
	}

	/**
	 * Save MIDlet usage entries to store
	 */
	private static void saveEntries(String[] entries) {
		// join entries
		StringBuffer userString = new StringBuffer();
		for (int i = 0; i < entries.length; i++) {
			if (i > 0)
				userString.append('\n');
			userString.append(entries[i]);
		}
		PurchaseStore.setUserName(userString.toString());
		PurchaseStore.closeStores();
	}

	/**
	 * increment usage for one MIDlet, and return updated usage array.
	 */
	private static String[] addEntry(String key, String[] entries) {

		if (key == null || entries == null)
			throw new NullPointerException();

		try {
			// find entry and increment usage value
			for (int i = 0, length = entries.length; i < length; i++)
				if (entries[i] != null && entries[i].endsWith(key)) {
					int colon = entries[i].indexOf(':');
					int count = Integer.parseInt(entries[i].substring(0, colon));
					entries[i] = new String(Integer.toString(count + 1) + key);
					return entries;
				}
		} catch (Exception ignore) {
		}
		// failed to find entry, grow array and add new entry
		String[] grow = new String[entries.length + 1];
		System.arraycopy(entries, 0, grow, 0, entries.length);
		grow[grow.length - 1] = new String("1" + key);
		return grow;
	}

	/**
	 * count entries for one or all MIDlets of one MIDlet suite
	 */
	private static int countEntries(MidletSuite suite, String[] entries) {

		int count = 0;

		// generate key (except midlet index)
		String key = null;
		if (suite != null)
			key = suiteKey(suite, 1);
		else
			return 0;

		try {
			key = key.substring(0, key.length() - 1);
			// count entries
			for (int i = 0, length = entries.length; i < length; i++)
				if (entries[i] != null) {
					int colon = entries[i].indexOf(':');
					String compare = entries[i].substring(colon);
					if (compare.startsWith(key)) {
						count += Integer
								.parseInt(entries[i].substring(0, colon));
					}
				}
		} catch (Exception ignore) {
			return -1;
		}
		return count;

	}
	
	/**
	 * Records a usage entry and launches a MIDlet of the suite.
	 */
	public static synchronized void launchMidlet(MidletSuite suite, int index) {

		if (suite == null)
			throw new NullPointerException();
		try {
			// save usage entry
			try {
				saveEntries(addEntry(suiteKey(suite, index), loadEntries()));
			} catch (RecordStoreFailure ignore) {
			}
			// launch
			suite.launchMidlet(index);
			WidgetLayout.shutdown();
		} catch (MidletSuiteException e) {
			FormData.markDirty("*Midlet");
		}
	}

	/**
	 * Launches a MIDlet of the suite held in a context var.
	 */
	public static void launchSuite(String contextVar, int index) {
		try {
			MidletSuite suite = null;
			if (contextVar != null) {
				suite = (MidletSuite) WidgetLayout.getResourceObject(contextVar);
			}
			if (suite != null) {
				launchMidlet(suite, index);
			}
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"EgeNGWorker: context var doesn't contain a MIDletSuite object");
		}
	}
	
	
	/**
	 * Returns a property of the suite held in a context var, "" if not set.
	 */
	public static String getSuiteProperty(String contextVar, String propname) {
		try {
			MidletSuite suite = null;
			if (contextVar != null) {
				suite = (MidletSuite) WidgetLayout.getResourceObject(contextVar);
			}
			
			String prop = suite == null ? null : suite.getAppProperty(propname);
			
			return prop != null ? prop : "";
			
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"EgeNGWorker: context var doesn't contain a MIDletSuite object");
		}
	}
	

	/**
	 * Launches a MIDlet of the cached suite at the given index.
	 */
	public static void launchSuiteByIndex(int suiteIndex, int midletIndex) {
		MidletSuite[] midletSuiteList = suites == null ? new MidletSuite[0] : suites;
		if (suiteIndex < 0 | suiteIndex >= midletSuiteList.length) {
			throw new IndexOutOfBoundsException("" + suiteIndex + " must be lower than " + midletSuiteList.length);
		}
		launchMidlet(midletSuiteList[suiteIndex], midletIndex);
	}
	
	
	/**
	 * Forwards a download dialog command to the active downloader.
	 */
	public static void handleDownloaderCommand(String cmd) {
    
		try {
			if (NotifyController.downloader != null) {              
				if ("ok".equals(cmd)) {
					NotifyController.downloader.resume();
				} else if ("cancel".equals(cmd)) {
					NotifyController.downloader.cancel();
					NotifyController.downloader = null;
				} else if("finish".equals(cmd)) {
					NotifyController.downloader = null;
				}
			}
        } catch (Exception e) {
        	e.printStackTrace();
		}
    }
    
	/**
	 * Starts a download; runs it directly on the UI thread, else in a new
	 * thread.
	 */
    public static void startDownload(String url, String productId, String progressPage, String donePage) {
		System.out.println("download-->url: " + url + "; productId: " + productId);

		int id = 0; 
		try {
			id = Integer.parseInt(productId);
		} catch (Exception ignore) {
		}

		JarDownloader downloader;
		if (id == 0) {
			downloader = new JarDownloader(new NotifyController(progressPage, donePage), url);
		}
		else {
			downloader = new JarDownloader(new NotifyController(progressPage, donePage), url, id);
		}

		System.out.println("download-->downloader: " + downloader);
		if (WidgetLayout.isUiThread()) {
			try {
				downloader.run();
			} catch (Exception e) {
			}
		} else {
			new Thread(downloader).start();
		}
    }

    /**
	 * Sets up purchase flags for a product.
	 */
	public static void applyLicense(int id, String status, String expiry) {
        if ("full".equals(status)) {
			PurchaseStore.recordEvent(id);
		} else if ("subscribed".equals(status)) {
			Calendar c = Calendar.getInstance();
			int start = 0;
			// get dd element
			int length = expiry.indexOf('-', start);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(expiry
					.substring(start, start + length)));

			// get MM element
			start = start + length + 1;
			length = expiry.indexOf('-', start - 1);
			c.set(Calendar.MONTH, Integer.parseInt(expiry.substring(start,
					start + length)) - 1);

			// get yyyy element
			start = start + length + 1;
			c.set(Calendar.YEAR, Integer.parseInt(expiry.substring(start)));
			long timeInMs = c.getTime().getTime();// get milliseconds since 1970
            PurchaseStore.storeStatus(id, PurchaseStore.getIntValue(12), (byte) 3, timeInMs);
		} else if ("demo".equals(status)) {
			PurchaseStore.storeStatus(id, PurchaseStore.getIntValue(12), (byte) 6, 0L);
		} else if ("expired".equals(status)) {
			PurchaseStore.storeStatus(id, PurchaseStore.getIntValue(12), (byte) 0, 0L);
		}		 

		suites = null; 
        ScriptError.scanSuites();
        
	} 

	
	// **** Command Line Support *******************************************************
	
	/** JAD property holding the URL-encoded command line */
	private static String commandLineKey = "EGE-Command-Line";

	/** prepared map of mappings */
	private static PropertiesFile commandLineMap = new PropertiesFile();
	
	/**
	 * loads a command line map. 
	 */
	static void putCommandLine(String url) throws IOException {
		String mapUrl = WidgetLayout.getResourceText("cmd-line-url-map");
		if (mapUrl != null)
			commandLineMap = 
				new PropertiesFile(WidgetLayout.openResource(mapUrl));
		
		commandLineMap.put(url, WidgetLayout.getResourceText(url));
	}
	
	/**
	 * encodes a set of arguments into a data field. 
	 */
	private static byte[] buildXmlData(String uri) {
		StringBuffer buffer = new StringBuffer("<data>");
		int length = uri.length();
		for (int i = 0; i < length;) {
			int equals = uri.indexOf('=', i);
			int separator = uri.indexOf('&', i);
			if (-1 == separator)
				separator = length;
			// a plain flag, without '=', gets an empty value
			if (-1 == equals || equals > separator)
				equals = separator;
			buffer.append("<v n=\"").append(escapeXml(uri.substring(i, equals)));
			buffer.append("\">").append(escapeXml(uri.substring(Math.min(equals + 1, separator), separator)));
			buffer.append("</v>");
			i = separator + 1;
		}
		buffer.append("</data>");
		try {
			return buffer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException Impossible) {
			return null;
		}
	}
	
	/**
	 * writes the markup characters of a text as entities.
	 */
	private static String escapeXml(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			int k = "<>&\"".indexOf(text.charAt(i));
			out.append(k == -1 ? text.substring(i, i + 1) : new String[] { "&lt;", "&gt;", "&amp;", "&quot;" }[k]);
		}
		return out.toString();
	}
	
	/**
	 * converts a pair of hex digits into a byte value.
	 */
	private static byte hexPairToByte(char top, char bot) {
		int n = (Character.isDigit(top) ? top - '0'
				: 10 + Character.toLowerCase(top) - 'a') & 0xf;
		n = (n << 4) | ((Character.isDigit(bot) ? bot - '0'
				: 10 + Character.toLowerCase(bot) - 'a') & 0xf);
		return (byte) n;
	}
	
	/*
	 * unescape the command line property. Barks on malformed / illegal urls.
	 * Returns the given url followed by '?' if the property is missing or
	 * malformed.
	 */
	public static String urlDecodeProperty(MIDlet midlet, String url) {
		String decoded = midlet.getAppProperty(commandLineKey);
		String result = null;
		try {
			if (decoded != null) {
				StringBuffer out = new StringBuffer();
				int length = decoded.length();
				for (int i = 0; i < length;) {
					char ch = decoded.charAt(i);
					// quick and dirty decoding
					if (ch == '%') {
						if (length > i + 2) {
							byte first = hexPairToByte(decoded.charAt(i + 1),
									decoded.charAt(i + 2));
							if (0xe0 == (first & 0xe0)) {
								// 3 byte code
								if (length > i + 8 && decoded.charAt(i + 3) == '%'
										&& decoded.charAt(i + 6) == '%') {
									int n = first & 0xf;
									n = (n << 6)
											| (hexPairToByte(decoded.charAt(i + 4),
													decoded.charAt(i + 5)) & 0x3f);
									n = (n << 6)
											| (hexPairToByte(decoded.charAt(i + 7),
													decoded.charAt(i + 8)) & 0x3f);
									out.append((char) n);
									i += 9;
								} else {
									throw new IllegalArgumentException();
								}
							} else if (0xc0 == (first & 0xc0)) {
								// 2 byte code
								if (length > i + 5 && decoded.charAt(i + 3) == '%') {
									int n = first & 0x1f;
									n = (n << 6)
											| (hexPairToByte(decoded.charAt(i + 4),
													decoded.charAt(i + 5)) & 0x3f);
									out.append((char) n);
									i += 6;
								} else {
									throw new IllegalArgumentException();
								}
							} else if (0 == (first & 0x80)) {
								// 1 byte code
								out.append((char) (first & 0x7f));
								i += 3;
							} else {
								throw new IllegalArgumentException();
							}
						} else {
							throw new IllegalArgumentException();
						}
					} else {
						// transcode as in java.net.URLDecoder
						if (ch == '+')
							ch = ' ';
						out.append(ch);
						i++;
					}
				}
				result = out.toString();
			}
		} catch (IllegalArgumentException ignore) {
		}
		if (result == null)
			result = url + '?';
		return result;
	}

	/*
	 * strip a resource query string from resource name.
	 */
	public static String stripQuery(String url) {
		int query = url.indexOf('?');
		if (-1 == query)
			return url;
		else
			return url.substring(0, query);
	}
	
	/**
	 * Open a resource specified by command line.
	 */
	public static boolean runCommandLine(final String uri) {
		String url = null, cacheKey = null;
		int query = uri.indexOf('?');
		if (-1 == query)
			query = uri.length();
		String screenId = uri.substring(0, query);
		
		// look up resource URL
		url = (String) commandLineMap.get(screenId);
		if (null == url)
			url = (String) commandLineMap.get("default");
		
		// if we have arguments, save them
		try {
			if (query < uri.length()) {
				byte[] data = buildXmlData(uri.substring(query + 1));
				cacheKey = "cmd-line-" + System.currentTimeMillis();
				ScriptError.cachePut(cacheKey, data);
			}
			// open resource with arguments set to cache key from data
			ScriptError.openScreen(url, cacheKey);
		} finally {
			if (null != cacheKey)
				ScriptError.cacheRemove(cacheKey);
		}
		if (url != null )
			return true;
		else
			return false;
	}

}

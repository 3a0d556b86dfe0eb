/*
 * The script interpreter. An instance is the error a script raises, with its code, message and
 * cause, and also the command listener a canvas gets for its form. The static side runs the
 * commands of the screens, one verb of VERBS each, opens screens, and keeps the '*' properties
 * (with the widgets bound to them), the '.' values of the record store, the '$' attributes and
 * the cached data. MediaPlayback, MediaPlayerHandler, SmsSender and PlatformLinkHandler hold the
 * commands that reach the phone.
 */
package com.jalnenix.egeng.ui;

import com.jalnenix.egeng.vmlayer.MidletSuite;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Each instance is either a thrown script error or, when made by forContext, a command listener
 * that carries a form and code 0.
 */
public class ScriptError extends RuntimeException implements CommandListener {
    /** 0 general, 1 script, 2 resource, 3 variable, 4 store, 5 value. */
    public final int code;
    /**
     * Not final, because appendMessage extends it; getMessage returns this field, since the
     * message is never passed to the superclass.
     */
    private String message;
    /**
     * Kept here so that printStackTrace can print the cause's trace after its own.
     */
    private final Throwable cause;
    /**
     * Set only by forContext; for an ordinary error it stays null, and commandAction then does
     * nothing.
     */
    private FormData context;

    public ScriptError(int code, String message) {
        this(code, message, null);
    }

    public ScriptError(int code, Throwable cause) {
        this(code, null, cause);
    }

    /**
     * Joins the message with the cause's text. For example, "cannot read x" with a cause whose
     * message is "timeout" gives "cannot read x: timeout", and a null message gives "timeout"
     * alone.
     */
    public ScriptError(int code, String message, Throwable cause) {
        this.code = code;
        this.cause = cause;
        if (cause != null) {
            // A cause without a message is described by its toString, so the joined text never
            // contains the word null for it.
            String why = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            message = message == null ? why : message + ": " + why;
        }
        this.message = message;
    }

    /**
     * Code 0 and no message: the shape forContext needs for a listener.
     */
    ScriptError() {
        this(0, (String) null);
    }

    public final void appendMessage(String text) {
        // Appends with no separator, so the caller supplies any spacing; a null message becomes
        // the text itself.
        message = message == null ? text : message + text;
    }

    public String getMessage() {
        return message;
    }

    public void printStackTrace() {
        // The own trace comes first, then the cause's, because the cause is not linked to the
        // superclass.
        super.printStackTrace();
        if (cause != null) {
            cause.printStackTrace();
        }
    }

    ////////////////////////////// Command listener //////////////////////////////

    /** The listener of a canvas showing the form: a command runs the action paired with it. */
    public static ScriptError forContext(FormData form) {
        // The listener is a ScriptError only so that one class serves both roles; it is returned,
        // not thrown.
        ScriptError listener = new ScriptError();
        listener.context = form;
        return listener;
    }

    public final FormData getContext() {
        return context;
    }

    public void commandAction(Command command, Displayable displayable) {
        // commandActions alternates a Command and its action text (WidgetLayout.addCommand adds
        // them in that order), so a Command found at index i has its action at i + 1.
        int i = context == null ? -1 : context.commandActions.indexOf(command);
        // An unknown command, or one with no action after it, is ignored.
        if (i >= 0 && i + 1 < context.commandActions.size()) {
            // Passes the paired action text to the form's reportNotice.
            context.reportNotice((String) context.commandActions.elementAt(i + 1));
        }
    }

    ////////////////////////////// Properties, values, attributes //////////////////////////////

    private static final Hashtable properties = new Hashtable();
    /** Widgets showing a '*' property, by its name with the star. */
    private static final Hashtable bindings = new Hashtable();
    /** The '$' attributes; a screen's arguments come here. */
    public static final Hashtable attributes = new Hashtable();
    /** Data put by name, read back by cacheGet and readResource. */
    private static final Hashtable cache = new KeyNormalizingTable();
    /** The element a video shows in. */
    static Object[] videoElement;

    static {
        // Registers the two keys that scanSuites, scanMidlet, refreshStatuses and refreshMessages
        // later pass to FormData.markDirty.
        FormData.registerKeys(new String[] { "*Midlet", "*Message" });
    }

    public static void setProperty(String name, Object value) {
        // Names are stored without the leading star; putResource strips it before calling here. As
        // the table is a Hashtable, a null name or value throws.
        properties.put(name, value);
    }

    /** A '*' property; a name that is none reads the setting of that name. */
    public static Object resolveProperty(String name) {
        Object value = properties.get(name);
        // A name with no property falls back to WidgetLayout.getProperty, that is the JAD
        // attribute and then the settings file, and null when neither has it.
        return value != null ? value : WidgetLayout.getProperty(name, null);
    }

    /** Puts the '$' attribute named in each {name} of the text in its place. */
    static String expand(String text) {
        // Takes the first '{' and the first '}' after it; text without such a pair, or null, comes
        // back unchanged.
        int open = text == null ? -1 : text.indexOf('{');
        int close = open < 0 ? -1 : text.indexOf('}', open);
        if (close < 0) {
            return text;
        }
        // A missing attribute is replaced by nothing. For example, "a{x}b{y}" with x = 1 and no y
        // gives "a1b".
        Object value = attributes.get(text.substring(open + 1, close));
        // Only the remainder after the '}' is expanded again, so an attribute value that holds
        // braces is inserted as it is.
        return text.substring(0, open) + (value == null ? "" : value) + expand(text.substring(close + 1));
    }

    public static Vector getBindings(String key) {
        // Returns the live Vector, or null when nothing is bound under that key; the key includes
        // the star.
        return (Vector) bindings.get(key);
    }

    static void bind(String key, Object[] element) {
        // bind and unbind lock the table, so a Vector is not changed while unbind walks it.
        synchronized (bindings) {
            Vector v = (Vector) bindings.get(key);
            if (v == null) {
                // The first widget bound under a key creates that key's Vector.
                bindings.put(key, v = new Vector());
            }
            v.addElement(element);
        }
    }

    /** Forgets the bound widgets of a closed form. */
    static void unbind(FormData form) {
        synchronized (bindings) {
            // Every key's Vector is checked, because one form can bind widgets under many
            // properties.
            for (Enumeration e = bindings.elements(); e.hasMoreElements();) {
                Vector v = (Vector) e.nextElement();
                // Walks backwards, so removing element i leaves the indices still to be visited
                // unchanged; emptied Vectors stay in the table.
                for (int i = v.size() - 1; i >= 0; i--) {
                    // findScreen climbs to the topmost ancestor and reads its form, so every
                    // widget shown in this form is dropped, whatever property it shows.
                    if (WidgetLayout.findScreen((Object[]) v.elementAt(i)) == form) {
                        v.removeElementAt(i);
                    }
                }
            }
        }
    }

    /** A '.' value, kept in a record store; "" when it was never written. */
    public static synchronized String readValue(String key) {
        // Loads and parses the whole store on each call; the class lock keeps this from
        // interleaving with writeValue.
        String value = loadValues().getProperty(key);
        return value == null ? "" : value;
    }

    public static synchronized void writeValue(String key, String value) {
        // Read, change and save happen under one class lock, so two writes cannot lose each
        // other's key.
        PropertiesFile values = loadValues();
        values.put(key, value);
        Object[] handle = WidgetLayout.newHandle("NgValues", 0);
        try {
            // The whole table is saved as UTF-8 text into a single record.
            byte[] data = values.toString().getBytes("UTF-8");
            // An empty store gets its first record added, which RMS numbers 1; after that, record
            // 1 is overwritten.
            if (WidgetLayout.isEmpty(handle)) {
                WidgetLayout.appendBank(handle, data, 1);
            } else {
                WidgetLayout.writeBank(handle, 1, data);
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // A platform without UTF-8 is reported as a store error, code 4.
            throw new ScriptError(4, e);
        } finally {
            // Each open of the store is paired with this close, including when the write fails.
            WidgetLayout.closeFile(handle);
        }
    }

    private static PropertiesFile loadValues() {
        Object[] handle = WidgetLayout.newHandle("NgValues", 0);
        try {
            // An empty store gives an empty table, so readValue returns "" for every key;
            // otherwise record 1 is parsed with ':' passed as PropertiesFile's second argument.
            return WidgetLayout.isEmpty(handle) ? new PropertiesFile()
                : new PropertiesFile(new java.io.ByteArrayInputStream(WidgetLayout.readBank(handle, 1)), ':');
        } catch (java.io.IOException e) {
            // A failure to parse becomes a store error, code 4.
            throw new ScriptError(4, e);
        } finally {
            WidgetLayout.closeFile(handle);
        }
    }

    public static void cachePut(String key, byte[] data) {
        // Data put here shadows a file or URL of the same name, because readResource checks the
        // cache first.
        cache.put(key, data);
    }

    public static void cacheRemove(String key) {
        cache.remove(key);
    }

    protected static byte[] cacheGet(String url) {
        // Null when nothing was put under the name.
        return (byte[]) cache.get(url);
    }

    /** The URL of the screen whose command runs or which is being built, which relative URLs go against. */
    private static String baseUrl = "/";

    protected static String resolveUrl(String url) {
        if (url.indexOf("://") > 0 || url.startsWith("/")) {
            return WidgetLayout.normalizePath(url);
        }
        // A relative URL is taken against the directory of baseUrl. For example, base
        // "/screens/main.xml" and "../a.xml" give "/screens/../a.xml", which normalizes to
        // "/a.xml".
        return WidgetLayout.normalizePath(baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1) + url);
    }

    /** The pieces of a text between separators, empty ones left out. */
    public static Vector split(String text, char separator) {
        Vector v = new Vector();
        int start = 0;
        // Runs one step past the end, so the last piece is added without a trailing separator.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                // Empty pieces are skipped: "a,,b," split on ',' gives [a, b].
                if (i > start) {
                    v.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return v;
    }

    ////////////////////////////// Games and messages //////////////////////////////

    private static final String GAME = "Midlet.game.";

    /** Lists the installed suites, most used first, as the Midlet.* properties. */
    public static synchronized void scanSuites() {
        // Clears the old rows and resets the count to "0", so scanMidlet builds the list again
        // from row 0.
        clearProperties("Midlet.");
        setProperty("Midlet.count", "0");
        MidletSuite[] suites = SuiteController.getSortedSuites(true);
        // A null array from SuiteController lists no games.
        for (int i = 0; suites != null && i < suites.length; i++) {
            scanMidlet(suites[i]);
        }
        FormData.markDirty("*Midlet");
    }

    /**
     * Lists a suite: Midlet.game.N.name, vendor, ..., and the suite, in the row of the suite of the
     * same name and vendor, or else at the end.
     */
    public static synchronized void scanMidlet(MidletSuite suite) {
        // Midlet.count must already be set, as scanSuites does; the number is parsed from it.
        int count = Integer.parseInt((String) resolveProperty("Midlet.count"));
        int n = 0;
        // Looks for the row with the same name and vendor; String.valueOf turns a missing property
        // into "null". With no match, n stops at count, which is the next free row.
        while (n < count && !(String.valueOf(resolveProperty(GAME + n + ".name")).equals(suite.getAppProperty(MidletSuite.NAME))
            && String.valueOf(resolveProperty(GAME + n + ".vendor")).equals(suite.getAppProperty(MidletSuite.VENDOR)))) {
            n++;
        }
        // For example, row 3 gives keys under "Midlet.game.3.".
        String key = GAME + n + ".";
        String[] names = { "name", "vendor", "version", "id", "description" };
        String[] attrs = { MidletSuite.NAME, MidletSuite.VENDOR, MidletSuite.VERSION, MidletSuite.GAME_ID,
            MidletSuite.DESCRIPTION };
        for (int i = 0; i < names.length; i++) {
            String value = suite.getAppProperty(attrs[i]);
            // A missing JAD attribute is stored as "", because a Hashtable cannot hold null.
            setProperty(key + names[i], value == null ? "" : value);
        }
        // The status is looked up by the id that was stored just above.
        setProperty(key + "status", PurchaseStore.getStatusForGame((String) resolveProperty(key + "id")));
        setProperty(key + "suite", suite);
        // The count grows only when a new row was added: a match at n < count keeps it, and n ==
        // count gives count + 1.
        setProperty("Midlet.count", Integer.toString(Math.max(count, n + 1)));
        FormData.markDirty("*Midlet");
    }

    /** Reads the licence status of each listed game again, after a licence or the user id was stored. */
    public static synchronized void refreshStatuses() {
        // Rows keep their order; only each row's status is read again.
        for (int i = 0; i < Integer.parseInt((String) resolveProperty("Midlet.count")); i++) {
            setProperty(GAME + i + ".status", PurchaseStore.getStatusForGame((String) resolveProperty(GAME + i + ".id")));
        }
        FormData.markDirty("*Midlet");
    }

    /** Drops suite number id, which was uninstalled, from the list. */
    public static void removeSuite(int id) {
        // Acts only when row id holds a suite, and then hands the reset to SuiteController.
        if (resolveProperty(GAME + id + ".suite") != null) {
            SuiteController.resetSuites();
        }
    }

    /** Lists the inbox, newest first, as the Message.* properties; Message.N.key names it. */
    public static synchronized void refreshMessages() {
        // Drops every Message.* row first, so rows of deleted messages do not remain.
        clearProperties("Message.");
        Hashtable inbox = PurchaseStore.loadInbox();
        Vector keys = new Vector();
        for (Enumeration e = inbox.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            int i = 0;
            // Insertion sort, largest key first. For example, keys 3, 7 and 5 give the order 7, 5,
            // 3, so row 0 holds the largest key.
            while (i < keys.size() && ((Integer) keys.elementAt(i)).intValue() > key.intValue()) {
                i++;
            }
            keys.insertElementAt(key, i);
        }
        for (int i = 0; i < keys.size(); i++) {
            // Each row number is given, with that message's BitStream, to
            // SmsMessageDumper.dumpMessage.
            SmsMessageDumper.dumpMessage(i, (BitStream) inbox.get(keys.elementAt(i)));
            // The key is stored as an Integer, the form the keep command reads back through
            // getResourceObject.
            setProperty("Message." + i + ".key", keys.elementAt(i));
        }
        setProperty("Message.count", Integer.toString(keys.size()));
        FormData.markDirty("*Message");
    }

    private static void clearProperties(String prefix) {
        // Removes every property whose name, stored without the star, begins with the prefix.
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                properties.remove(key);
            }
        }
    }

    ////////////////////////////// Screens //////////////////////////////

    /**
     * Loads a screen, builds its form, runs its "" action and shows it on top of the stack. The
     * data put under cacheKey, a data element of v elements, becomes its '$' arguments.
     */
    public static void openScreen(String url, String cacheKey) {
        if (url == null) {
            // A missing URL is a resource error, code 2, raised before anything is locked.
            throw new ScriptError(2, "no screen to open");
        }
        // The whole open holds the screen-stack lock, so the stack and baseUrl are not changed by
        // another open while this one runs.
        synchronized (WidgetLayout.screens) {
            // A relative URL is resolved against the base of the screen that asked, before baseUrl
            // is replaced.
            url = resolveUrl(url);
            // Required: a missing screen throws here, before any '$' attribute changes.
            byte[] data = WidgetLayout.readResource(url, true);
            if (cacheKey != null && cacheGet(cacheKey) != null) {
                // The cached data is parsed as markup, and each child of its root becomes one
                // argument.
                Vector args = WidgetLayout.getChildren(WidgetLayout.parseXml(cacheGet(cacheKey), null));
                for (int i = 0; i < args.size(); i++) {
                    Object[] arg = (Object[]) args.elementAt(i);
                    String text = (String) arg[WidgetLayout.TEXT];
                    // Each child's n attribute names a '$' attribute and its text is the value, ""
                    // when it has none; attributes from earlier screens stay unless they are
                    // overwritten.
                    attributes.put(WidgetLayout.getAttribute(arg, "n"), text == null ? "" : text);
                }
            }
            String previousBaseUrl = baseUrl;
            // Relative paths inside the new screen, both while it is built and in its first
            // action, resolve against its own URL.
            baseUrl = url;
            try {
                FormData form = WidgetLayout.buildScreen(data);
                // The "" action runs before the form is pushed, so it can set variables before the
                // screen first shows.
                form.runAction("");
                WidgetLayout.pushScreen(form, url, cacheKey);
            } catch (RuntimeException e) {
                // A failed build or action restores the previous base before the error travels on.
                baseUrl = previousBaseUrl;
                throw e;
            }
        }
    }

    ////////////////////////////// Commands //////////////////////////////

    /**
     * The verbs of the c element's t attribute; p1, p2, ... are its arguments and r names the
     * variable that takes its result.
     */
    static final String[] VERBS = { "open", "back", "set", "if", "run", "later", "exit", "mai", "pie",
        "upd", "dl", "dlc", "launch", "launchi", "uninst", "prop", "inst", "usage", "find", "lic",
        "status", "read", "del", "sms", "play", "stop", "clip", "vstop", "url", "keep" };

    /**
     * One instance of each phone handler is created for the class and serves the commands of every
     * form.
     */
    private static final MediaPlayback media = new MediaPlayback();
    private static final MediaPlayerHandler video = new MediaPlayerHandler();
    private static final SmsSender sms = new SmsSender();
    private static final PlatformLinkHandler link = new PlatformLinkHandler();

    /** The value of an argument: a '*', '.' or '$' name reads that variable, else the text itself. */
    private static String arg(Object[] command, int n, FormData form) {
        // Braces are expanded first; then a value such as "$name" or "*Midlet.count" is read
        // through form.getString. "$5" or "." stays literal text, and a missing argument is null.
        String s = expand(WidgetLayout.getAttribute(command, "p" + n));
        if (s != null && s.length() > 1 && "*$.".indexOf(s.charAt(0)) != -1 && (Character.isLowerCase(s.charAt(1)) || Character.isUpperCase(s.charAt(1)))) {
            return form.getString(s);
        }
        return s;
    }

    private static String raw(Object[] command, int n) {
        // Unlike arg, a missing argument is an error, code 1, and no variable is read, so the
        // result is the name itself.
        String s = WidgetLayout.getAttribute(command, "p" + n);
        if (s == null) {
            throw new ScriptError(1, "p" + n + " missing");
        }
        return expand(s);
    }

    private static int number(String s) {
        try {
            // Leading and trailing spaces are allowed; null or non-numeric text is caught by the
            // broad catch and becomes code 5.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            throw new ScriptError(5, "not a number: " + s);
        }
    }

    /** Runs one command of an action of the form. */
    public static void runCommand(Object[] command, FormData form) {
        String verb = WidgetLayout.getAttribute(command, "t");
        int kind = -1;
        // Unmatched verbs keep kind -1 and reach the default case.
        for (int i = 0; i < VERBS.length; i++) {
            if (VERBS[i].equals(verb)) {
                kind = i;
            }
        }
        synchronized (WidgetLayout.screens) {
            // Uses the URL of this form's own stack entry, so "open" with a relative path resolves
            // against the screen that issued it, even if it is not on top; a form not on the stack
            // leaves baseUrl as it was.
            for (int i = 0; i < WidgetLayout.stackSize(); i++) {
                Object[] screen = (Object[]) WidgetLayout.screens.elementAt(i);
                if (screen[0] == form) {
                    baseUrl = (String) screen[1];
                }
            }
        }
        // Stays null for verbs that give no value, so their r variable is left untouched.
        String result = null;
        switch (kind) {
        case 0:
            openScreen(arg(command, 1, form), null);
            break;
        case 1:
            WidgetLayout.popScreen();
            break;
        case 2:
            String value = raw(command, 2);
            // A value starting with "(" is an expression over the '$' attributes, and its result
            // is stored as text; any other value goes through arg.
            if (value.startsWith("(")) {
                value = new ExpressionParser().parse(value, attributes).evaluate().toString();
            } else {
                value = arg(command, 2, form);
            }
            // The target name p1 is taken raw, so "$x" names the variable itself rather than its
            // value.
            form.setVariable(raw(command, 1), value);
            break;
        case 3:
            Expression condition = new ExpressionParser().parse(raw(command, 1), attributes);
            // p2 is the action when the condition holds and p3 when it does not; a missing branch
            // does nothing.
            String action = WidgetLayout.getAttribute(command, ExpressionParser.evaluateBoolean(condition) ? "p2" : "p3");
            if (action != null) {
                form.runAction(action);
            }
            break;
        case 4:
            form.runAction(raw(command, 1));
            break;
        case 5:
            DeferredTask later = new DeferredTask(form, raw(command, 1));
            // p2 is the delay in milliseconds.
            int ms = number(arg(command, 2, form));
            later.delay = ms;
            // The second value is kept at 1 or more: p2 "0" gives setTiming(0, 1).
            later.setTiming(ms, Math.max(ms, 1));
            TaskScheduler.schedule(later);
            break;
        case 6:
            WidgetLayout.shutdown();
            break;
        case 7:
            // p1 "openPopup" opens the popup held in the variable named by var1; any other p1
            // closes the topmost popup.
            if ("openPopup".equals(raw(command, 1))) {
                openPopup(form, (Object[]) form.getVariable(WidgetLayout.getAttribute(command, "var1")),
                    String.valueOf(WidgetLayout.getAttribute(command, "n")).startsWith("soft"));
            } else {
                closePopup(form);
            }
            break;
        case 8:
            // FIRE is sent to the top frame inside one repaint bracket, so the areas it dirties
            // are repainted together; the finally block ends the bracket even when the action
            // throws.
            WidgetLayout.beginRepaint();
            try {
                WidgetLayout.handleAction(form.getTopFrame(), 0, Canvas.FIRE);
            } finally {
                WidgetLayout.endRepaint();
            }
            break;
        case 9:
            // Runs on a thread of its own, so the command returns at once.
            new Thread(new StatusUpdater(form, arg(command, 1, form))).start();
            break;
        case 10:
            SuiteController.startDownload(arg(command, 1, form), arg(command, 2, form), arg(command, 3, form),
                arg(command, 4, form));
            break;
        case 11:
            SuiteController.handleDownloaderCommand(arg(command, 1, form));
            break;
        case 12:
            String midlet = arg(command, 2, form);
            // The MIDlet number defaults to 1 when p2 is absent.
            SuiteController.launchSuite(raw(command, 1), midlet == null ? 1 : number(midlet));
            break;
        case 13:
            String index = arg(command, 2, form);
            SuiteController.launchSuiteByIndex(number(arg(command, 1, form)), index == null ? 1 : number(index));
            break;
        case 14:
            StringBuffer failure = new StringBuffer();
            // The uninstaller writes any failure into the buffer, so the result is "" on success
            // and r is always set.
            SuiteController.uninstallSuite(raw(command, 1), failure);
            result = failure.toString();
            break;
        case 15:
            result = SuiteController.getSuiteProperty(raw(command, 1), arg(command, 2, form));
            break;
        case 16:
            // The result is "true" or "false".
            result = String.valueOf(SuiteController.isSuiteInstalled(arg(command, 1, form), arg(command, 2, form)));
            break;
        case 17:
            result = Integer.toString(SuiteController.getSuiteUsage(arg(command, 1, form), arg(command, 2, form),
                arg(command, 3, form), arg(command, 4, form)));
            break;
        case 18:
            result = Integer.toString(SuiteController.findSuiteIndex(arg(command, 1, form), arg(command, 2, form),
                arg(command, 3, form), arg(command, 4, form)));
            break;
        case 19:
            SuiteController.applyLicense(number(arg(command, 1, form)), arg(command, 2, form), arg(command, 3, form));
            break;
        case 20:
            result = PurchaseStore.getStatusForGame(arg(command, 1, form));
            break;
        case 21:
            SuiteController.markMessageRead(raw(command, 1));
            // The Message.* rows are rebuilt so that forms show the new read state.
            refreshMessages();
            break;
        case 22:
            SuiteController.removeMessage(raw(command, 1));
            break;
        case 23:
            result = sms.wmaStart(arg(command, 1, form), arg(command, 2, form));
            break;
        case 24:
            result = media.mmaStart(arg(command, 1, form), String.valueOf(arg(command, 2, form)));
            break;
        case 25:
            result = media.mmaStop();
            break;
        case 26:
            String target = WidgetLayout.getAttribute(command, "p3");
            // Without p3 the video element is cleared; it is set before playback starts.
            videoElement = target == null ? null : (Object[]) form.getVariable(target);
            result = video.mmaPlayClip(arg(command, 1, form), String.valueOf(arg(command, 2, form)));
            break;
        case 27:
            result = video.videoStop();
            break;
        case 28:
            result = link.platformRequest(arg(command, 1, form));
            break;
        case 29:
            // p1 names a property, such as "*Message.0.key", whose Integer refreshMessages stored;
            // p2 "true" sets the flag, and any other value clears it.
            PurchaseStore.setReadFlag((Integer) WidgetLayout.getResourceObject(raw(command, 1)),
                "true".equals(arg(command, 2, form)));
            refreshMessages();
            break;
        default:
            // An unknown verb is a script error, code 1, and nothing is written to r.
            throw new ScriptError(1, "unknown command " + verb);
        }
        String variable = WidgetLayout.getAttribute(command, "r");
        // A verb that yields a value only stores it when the command names an r variable.
        if (variable != null && result != null) {
            form.setVariable(variable, result);
        }
    }

    /**
     * Shows a popup over the form. Opened from a soft key, the soft-key bar shows its popup labels
     * and the keys select and close; otherwise the soft keys rest while it is open.
     */
    private static void openPopup(FormData form, Object[] popup, boolean fromSoftKey) {
        // The variable must hold an element whose handler is a Popup; anything else is a script
        // error, code 1.
        if (!(popup[WidgetLayout.HANDLER] instanceof Popup)) {
            throw new ScriptError(1, "not a popup");
        }
        Popup p = (Popup) popup[WidgetLayout.HANDLER];
        synchronized (WidgetLayout.paintLock) {
            // Under paintLock the popup joins the form's stack, its DISPLAY lets findScreen reach
            // the form (build gave it no parent), and it is laid out over the whole form.
            form.stack.addElement(popup);
            popup[WidgetLayout.DISPLAY] = form;
            WidgetLayout.setBounds(popup, 0, 0, form.width, form.height);
        }
        // The focus moves into the popup, coming from before it.
        WidgetLayout.focusElement(popup, true, false);
        SoftKeyMenu menu = form.softKeyMenu;
        if (menu != null) {
            // The popup's labels replace menu items 4 and 6 (the pl and pr positions of
            // softKeyNames) only when the sk element declared pl and pr, which is when build
            // registered softkey.pl and softkey.pr.
            if (p.leftLabel != null && form.hasVariable("softkey.pl") && form.hasVariable("softkey.pr")) {
                menu.setItemText(4, p.leftLabel);
                menu.setItemText(6, p.rightLabel);
            }
            if (fromSoftKey) {
                menu.swapSoftKeys(true, form);
            } else {
                menu.beginPopupMode(form);
            }
        }
        // The whole form is redrawn, because the popup may cover any part of it.
        form.drawRegion(0, 0, form.width, form.height);
    }

    private static void closePopup(FormData form) {
        // With no popup open, the command does nothing.
        if (form.stack.isEmpty()) {
            return;
        }
        synchronized (WidgetLayout.paintLock) {
            // The most recently opened popup is the one closed.
            Object[] popup = (Object[]) form.stack.lastElement();
            form.stack.removeElementAt(form.stack.size() - 1);
            WidgetLayout.clearFocus(popup);
            // A zero size makes the painter skip the element, which stays in the form's variables
            // and can be opened again.
            WidgetLayout.setWidth(popup, 0);
            WidgetLayout.setHeight(popup, 0);
        }
        SoftKeyMenu menu = form.softKeyMenu;
        // The soft keys are restored only after the last popup closes; endPopupMode runs only when
        // swapSoftKeys(false) returns false.
        if (menu != null && form.stack.isEmpty() && !menu.swapSoftKeys(false, form)) {
            menu.endPopupMode(form);
        }
        form.drawRegion(0, 0, form.width, form.height);
    }
}

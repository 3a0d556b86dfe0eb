/*
 * The engine. It keeps the widget tree, whose elements are Object arrays laid out by the slot
 * constants below, dispatches layout, focus, keys and painting to each element's Scrollable
 * handler (or paints the built-in leaf kinds itself), loads settings, styles and screens, keeps
 * the screen stack and the canvases, gathers dirty regions into repaints, and starts and ends the
 * MIDlet.
 */
package com.jalnenix.egeng.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Everything is static; the private constructor keeps the class from being instantiated.
 */
public final class WidgetLayout {

    // Slots of an element. Slot 4 is read directly by several handlers.
    static final int INTS = 0;      // int[]: the I_ fields below
    static final int NAME = 1;      // widget name, from the n attribute
    /**
     * Null for a screen root and for popups, whose parent build clears; findScreen stops there and
     * reads DISPLAY.
     */
    static final int PARENT = 2;
    static final int KIDS = 3;      // Vector of child elements
    static final int HANDLER = 4;   // Scrollable, or null for the built-in kinds
    static final int TEXT = 5;      // label text
    static final int ATTRS = 6;     // Hashtable of attributes
    /**
     * The Image of the image kinds, loaded through ImageCache from the src attribute.
     */
    static final int IMAGE = 7;
    static final int CONTROL = 8;   // running Control
    static final int DISPLAY = 9;   // FormData of a screen root or popup
    static final int ITEMS = 10;    // String[3] of a built-in kind; item 0 is the action of FIRE
    static final int TAG = 11;      // tag name
    /**
     * The length of every element array that newRawElement allocates.
     */
    static final int SLOTS = 12;

    // Fields of the INTS slot.
    static final int I_TYPE = 0, I_X = 1, I_Y = 2, I_W = 3, I_H = 4, I_STATE = 5, I_FLAGS = 6,
        I_ALIGN = 7, I_MX = 8, I_MY = 9, I_COUNT = 10;

    // Type codes of the built-in kinds.
    static final int T_ROOT = 1, T_SPACER = 2, T_BOX = 3, T_VBOX_BOX = 4, T_IMAGE = 13, T_TEXT = 14,
        T_IMAGE2 = 23, T_FRAMES = 24, T_SCROLL = 8208, T_VBOX = 8209, T_HBOX = 8210,
        T_POPUP = 8201, T_WAIT = 8202;

    /** The screen language: tag, type code; the handler is made in build. */
    static final String[] TAGS = { "s", "v", "h", "t", "i", "ih", "ia", "gap", "fill", "sc",
        "tm", "br", "th", "ps", "tb", "rf", "g", "rg", "gr", "gc", "pp", "sk", "pb", "ii", "st",
        "tr", "ec", "nb" };
    /**
     * Runs parallel to TAGS: the tag at index i gets type TYPES[i]. For example, "v" gets T_VBOX
     * 8209, whose low byte 17 is what isVertical tests, and "sc" gets T_SCROLL 8208.
     */
    static final int[] TYPES = { T_ROOT, T_VBOX, T_HBOX, T_TEXT, T_IMAGE, T_IMAGE2, T_FRAMES,
        T_SPACER, T_BOX, T_SCROLL, 32, 33, 34, 35, 36, 37, 38, 5, 39, 40, T_POPUP, 41, 42, 43, 44,
        45, 46, 47 };

    /** Names of the eight soft-key descriptors, also the sk attributes and softkey.* variables. */
    public static final String[] softKeyNames = { "l", "lx", "r", "rx", "pl", "plx", "pr", "prx" };

    // Styles: insets per border style, fonts, text colours unfocused and focused.
    public static int[][] borderInsets = { { 0, 0, 0, 0 } };
    /**
     * Per style: fill, focused fill, frame, focused frame; -1 means none. Until loadStyles runs
     * there is only style 0, with no insets and no colours.
     */
    static int[][] borderColors = { { -1, -1, -1, -1 } };
    static Image[] borderImages = { null };
    /**
     * Indexed by the middle byte of an element's flags.
     */
    public static TextMetrics[] fonts = { FontCache.getDefaultFont() };
    /**
     * Indexed by the low byte of the flags; focusedColors is used while the element holds the
     * focus.
     */
    public static int[] normalColors = { 0 };
    public static int[] focusedColors = { 0 };
    /** The scroll-bar skin of scroll panes, null for none. */
    public static ElementBox scrollBarSkin;

    // The program.
    public static MIDlet midlet;
    /**
     * Read once, when the class is loaded.
     */
    public static String platform = System.getProperty("microedition.platform");
    public static MessageThread messageThread;
    /**
     * The form that repaints go to; closeScreen and shutdown clear it, and repaintRegion drops
     * areas while it is null.
     */
    public static FormData currentForm;
    /**
     * Set to the default canvas by startMidlet; its size is the default size of popups and of the
     * wait popup.
     */
    public static Canvas canvas;
    public static Vector shownCommands;
    public static int shownCommandCount;
    /**
     * Guards the popup stacks, relayout's redraw and the partial-repaint calls, so layout and
     * painting do not interleave.
     */
    public static final Object paintLock = new Object();
    /**
     * The wait screen named by the "wait" setting, built once with type T_WAIT and laid out over
     * the whole canvas.
     */
    public static Object[] delayedPopup;
    /**
     * Taken from the "progress-delay" setting at start, 600 when that is absent.
     */
    public static int delayMs = 600;
    /**
     * An error left by a paint; isPendingError reports it and clears it.
     */
    public static ScriptError pendingError;

    /**
     * Replaced by the parsed settings file at start; getProperty consults it after the JAD.
     */
    static PropertiesFile settings = new PropertiesFile();
    private static PartialRepaintCanvas defaultCanvas;
    private static GameCanvas displayCanvas;
    private static Thread uiThread;
    /**
     * Set by shutdown and cleared by startMidlet; while it is set, repaints are dropped.
     */
    private static boolean closing;
    /**
     * The last error shown; isPendingError asks whether it is still on screen.
     */
    private static Alert errorAlert;
    /**
     * Exists only when the "wbxml" setting names a dictionary; parseXml needs it for WBXML data.
     */
    private static WbxmlDecoder wbxml;
    /**
     * Shared pool of tag and attribute names, so equal names share one String instance.
     */
    private static final Hashtable interned = new Hashtable();
    /** Screen stack: FormData, url and data key of each open screen. */
    static final Vector screens = new Vector();
    /** The form a build is filling, for handlers that build more widgets. */
    private static FormData building;

    private WidgetLayout() {
    }

    ////////////////////////////// Elements //////////////////////////////

    static Object[] newRawElement(int type) {
        // State -1 marks the new element unfocused; the empty Vector keeps getChildren from
        // returning null; all other slots start null and the other ints 0.
        Object[] e = new Object[SLOTS];
        int[] ints = new int[I_COUNT];
        ints[I_TYPE] = type;
        ints[I_STATE] = -1;
        e[INTS] = ints;
        e[KIDS] = new Vector();
        return e;
    }

    private static int[] ints(Object[] e) {
        return (int[]) e[INTS];
    }

    public static Object[] newTagElement(String tag) {
        // Type 0 until build gives it one from TYPES.
        Object[] e = newRawElement(0);
        e[TAG] = tag;
        return e;
    }

    public static void setAttribute(Object[] e, String key, String value) {
        // The table is created on the first attribute.
        if (e[ATTRS] == null) {
            e[ATTRS] = new Hashtable();
        }
        ((Hashtable) e[ATTRS]).put(key, value);
    }

    public static String getAttribute(Object[] e, String key) {
        // A null element or one with no attributes gives null.
        return e == null || e[ATTRS] == null ? null : (String) ((Hashtable) e[ATTRS]).get(key);
    }

    private static int intAttribute(Object[] e, String key, int value) {
        String s = getAttribute(e, key);
        // An absent attribute gives the caller's default.
        if (s == null) {
            return value;
        }
        try {
            // num reads decimal or "0x" hex: "0x10" gives 16. Bad text is a script error, code 1,
            // naming the attribute and the tag.
            return num(s);
        } catch (NumberFormatException ex) {
            throw new ScriptError(1, "attribute " + key + " of " + getTag(e) + " is no number: " + s);
        }
    }

    public static void appendText(Object[] e, String text) {
        // The parser calls this once for each run of text between children, and the runs are
        // joined with no separator.
        e[TEXT] = e[TEXT] == null ? text : e[TEXT] + text;
    }

    public static void addChild(Object[] parent, Object[] child) {
        getChildren(parent).addElement(child);
        // Keeps the child's PARENT slot in step with the parent's list.
        child[PARENT] = parent;
    }

    public static String intern(String s, Hashtable table) {
        // A null table means the shared pool.
        if (table == null) {
            table = interned;
        }
        String known = (String) table.get(s);
        if (known == null) {
            // The first instance stored for a string is the one every later equal string is mapped
            // to.
            table.put(s, s);
            known = s;
        }
        return known;
    }

    public static String getTag(Object[] e) {
        return (String) e[TAG];
    }

    public static String getName(Object[] e) {
        return (String) e[NAME];
    }

    public static void setName(Object[] e, String name) {
        e[NAME] = name;
    }

    public static Object[] getParent(Object[] e) {
        return (Object[]) e[PARENT];
    }

    public static void setParent(Object[] e, Object[] parent) {
        e[PARENT] = parent;
    }

    public static Vector getChildren(Object[] e) {
        return (Vector) e[KIDS];
    }

    public static void setChildren(Object[] e, Vector children) {
        e[KIDS] = children;
    }

    public static Object[][] getChildArray(Object[] e) {
        Vector v = getChildren(e);
        // A copy: changing the array does not change the children.
        Object[][] a = new Object[v.size()][];
        v.copyInto(a);
        return a;
    }

    public static Object[] getChild(Object[] e, int index) {
        return (Object[]) getChildren(e).elementAt(index);
    }

    public static int indexOfChild(Object[] e, Object[] child) {
        return getChildren(e).indexOf(child);
    }

    public static int findChildByName(Object[] e, String name) {
        Vector v = getChildren(e);
        for (int i = 0; i < v.size(); i++) {
            // The first child whose name equals the given one wins; the name must not be null.
            if (name.equals(getName((Object[]) v.elementAt(i)))) {
                return i;
            }
        }
        return -1;
    }

    public static int getType(Object[] e) {
        return ints(e)[I_TYPE];
    }

    public static void setType(Object[] e, int type) {
        ints(e)[I_TYPE] = type;
    }

    public static int getBaseType(Object[] e) {
        // The low eight bits: 8209 (T_VBOX) gives 17 and 8210 (T_HBOX) gives 18.
        return getType(e) & 0xFF;
    }

    public static int getX(Object[] e) {
        return ints(e)[I_X];
    }

    public static int getY(Object[] e) {
        return ints(e)[I_Y];
    }

    public static int getWidth2(Object[] e) {
        return ints(e)[I_W];
    }

    public static int getHeight2(Object[] e) {
        return ints(e)[I_H];
    }

    public static void setX(Object[] e, int x) {
        ints(e)[I_X] = x;
    }

    public static void setY(Object[] e, int y) {
        ints(e)[I_Y] = y;
    }

    public static void setWidth(Object[] e, int w) {
        ints(e)[I_W] = w;
    }

    public static void setHeight(Object[] e, int h) {
        ints(e)[I_H] = h;
    }

    /** -1 unfocused; a focused leaf holds 0 and a focused container its selected child. */
    public static int getState(Object[] e) {
        return ints(e)[I_STATE];
    }

    public static void setState(Object[] e, int state) {
        ints(e)[I_STATE] = state;
    }

    /** The packed style: border style, font and colour, see unpackHigh, Middle and Low. */
    public static int getFlags(Object[] e) {
        return ints(e)[I_FLAGS];
    }

    public static int unpackHigh(int flags) {
        // build packs the style as b << 16 | f << 8 | c, so flags 0x020103 give border style 2,
        // font 1 and colour 3.
        return (flags >> 16) & 0xFF;
    }

    public static int unpackMiddle(int flags) {
        return (flags >> 8) & 0xFF;
    }

    public static int unpackLow(int flags) {
        return flags & 0xFF;
    }

    public static Image getImage(Object[] e) {
        return (Image) e[IMAGE];
    }

    public static void setImage(Object[] e, Image image) {
        e[IMAGE] = image;
    }

    public static int getMarginX(Object[] e) {
        // Also the spacer's width and, for frame animations, the frame interval.
        return ints(e)[I_MX];
    }

    public static int getMarginY(Object[] e) {
        // Also the spacer's height and, for frame animations, the frame count.
        return ints(e)[I_MY];
    }

    public static void setDisplay(Object[] e, FormData form) {
        e[DISPLAY] = form;
    }

    /** The form an element is shown in: the display of its topmost ancestor. */
    public static FormData findScreen(Object[] e) {
        // Climbs parent links to the topmost ancestor.
        while (e != null && e[PARENT] != null) {
            e = (Object[]) e[PARENT];
        }
        // That ancestor's DISPLAY is set for a screen root by buildScreen and for a popup by build
        // and openPopup; any other detached element gives null.
        return e == null ? null : (FormData) e[DISPLAY];
    }

    /** Whether a box lays out its children in a column. */
    public static boolean isVertical(Object[] e) {
        // 17 is the low byte of T_VBOX.
        return getBaseType(e) == 17;
    }

    public static int alignmentOf(String align) {
        // "r" gives right and "c" gives centre; any other value, including null, gives left.
        if ("r".equals(align)) {
            return Graphics.RIGHT;
        }
        return "c".equals(align) ? Graphics.HCENTER : Graphics.LEFT;
    }

    public static Object[] newElement(int type, int flags, int align, String name, int margin,
            String image, String focusable, String text) {
        Object[] e = newRawElement(type);
        int[] ints = ints(e);
        // The style is packed as in build: border, font and colour bytes.
        ints[I_FLAGS] = flags;
        ints[I_ALIGN] = align;
        ints[I_MX] = margin;
        e[NAME] = name;
        e[TEXT] = text;
        if (image != null) {
            // The image is fetched by its name through ImageCache.
            e[IMAGE] = ImageCache.getImage(image);
        }
        // The focusable text goes into the fo attribute that isInteractive reads.
        setAttribute(e, "fo", focusable);
        return e;
    }

    /** A filler that grows along one direction. */
    public static Object[] newBox(boolean vertical) {
        // T_BOX takes the full width it is given and T_VBOX_BOX the full height; see setBounds and
        // growsAlong.
        return newRawElement(vertical ? T_VBOX_BOX : T_BOX);
    }

    public static Object[] newSpacer(int width, int height) {
        Object[] e = newRawElement(T_SPACER);
        // setBounds copies these margins to the size.
        ints(e)[I_MX] = width;
        ints(e)[I_MY] = height;
        return e;
    }

    /** A vbox or hbox of the given style over the elements. */
    public static Object[] createList(boolean vertical, int flags, Vector children) {
        Object[] e = newRawElement(vertical ? T_VBOX : T_HBOX);
        ints(e)[I_FLAGS] = flags;
        // The BoxLayout handler lays out and paints the given children.
        e[HANDLER] = new BoxLayout(e, children);
        return e;
    }

    /** Builds a widget from markup of the screen language, for the form being built. */
    public static Object[] newElementFromMarkup(String name, boolean focusable, String markup) {
        // Builds for the form that an enclosing build is filling, so names in the markup become
        // that form's variables; outside a build there is no form and no names are registered.
        Object[] e = build(parseXml(markup.getBytes(), null), building);
        e[NAME] = name;
        if (!focusable) {
            // An fo value starting with anything but "t" makes isInteractive say no.
            setAttribute(e, "fo", "f");
        }
        return e;
    }

    ////////////////////////////// Dispatch //////////////////////////////

    private static Scrollable handler(Object[] e) {
        return (Scrollable) e[HANDLER];
    }

    /** The only child a built-in container passes its calls to, or null for a leaf. */
    private static Object[] inner(Object[] e) {
        // Only a root delegates, and only to its first child; every other built-in kind is a leaf.
        Vector v = getChildren(e);
        return getType(e) == T_ROOT && v.size() > 0 ? (Object[]) v.elementAt(0) : null;
    }

    /** Whether the element can take the focus. */
    public static boolean isInteractive(Object[] e) {
        if (e[HANDLER] != null) {
            // A handler decides for itself.
            return handler(e).isFocusable(e);
        }
        Object[] in = inner(e);
        if (in != null) {
            return isInteractive(in);
        }
        String fo = getAttribute(e, "fo");
        // Without fo, a leaf is focusable exactly when it has an action: a="go" alone is
        // focusable, while fo="false" is not, even with an action.
        return fo == null ? getItem(e, 0) != null : fo.startsWith("t");
    }

    /** Tells a parent that its child took the focus. */
    public static void childFocused(Object[] parent, Object[] child) {
        if (parent == null) {
            return;
        }
        if (parent[HANDLER] != null) {
            // A handler parent takes over the notification and any climbing.
            handler(parent).childFocused(parent, child);
        } else if (getState(parent) == -1) {
            // A built-in parent that was unfocused becomes focused and tells its own parent; one
            // already focused stops the climb.
            setState(parent, 0);
            childFocused(getParent(parent), parent);
        }
    }

    /** Takes the focus away from the element and its children. */
    public static void clearFocus(Object[] e) {
        if (e[HANDLER] != null) {
            // A handler clears its own subtree.
            handler(e).clearFocus(e);
            return;
        }
        setState(e, -1);
        Object[] in = inner(e);
        if (in != null) {
            clearFocus(in);
        }
    }

    /** Gives the focus to the element, coming from before it (forward) or after it. */
    public static boolean focusElement(Object[] e, boolean forward, boolean wrap) {
        if (e[HANDLER] != null) {
            return handler(e).focusNext(e, forward, wrap);
        }
        Object[] in = inner(e);
        // A root succeeds only if its inner child takes the focus; a leaf only if it is
        // interactive.
        if (in != null ? !focusElement(in, forward, wrap) : !isInteractive(e)) {
            return false;
        }
        // State 0 marks the element as focused.
        setState(e, 0);
        return true;
    }

    /** Whether the element grows to the space it is given, vertically or horizontally. */
    public static boolean growsAlong(Object[] e, boolean vertical) {
        if (e[HANDLER] != null) {
            return handler(e).growsAlong(e, vertical);
        }
        switch (getType(e)) {
        // Text and horizontal boxes stretch across the width, a vertical box down the height, and
        // a root in both directions.
        case T_TEXT:
        case T_BOX:
            return !vertical;
        case T_VBOX_BOX:
            return vertical;
        case T_ROOT:
            return true;
        default:
            return false;
        }
    }

    /** The layout pass of the element: boxes lay out depth 2 first, 0 last. */
    public static int getLayoutPass(Object[] e) {
        if (e[HANDLER] != null) {
            return handler(e).getLayoutPass(e);
        }
        int type = getType(e);
        // Filler boxes are laid out in pass 0, after every other built-in kind, which uses pass 2.
        return type == T_BOX || type == T_VBOX_BOX ? 0 : 2;
    }

    /** Passes a key to the element; an element with an action runs it on FIRE. */
    public static boolean handleAction(Object[] e, int key, int action) {
        boolean done;
        if (e[HANDLER] != null) {
            // The handler, or a root's inner child, gets the key first.
            done = handler(e).handleKey(e, key, action);
        } else {
            Object[] in = inner(e);
            done = in != null && handleAction(in, key, action);
        }
        String act = getItem(e, 0);
        // Only a key nobody consumed, FIRE, a focused element and an action lead to the action.
        if (!done && action == Canvas.FIRE && act != null && getState(e) != -1) {
            FormData form = findScreen(e);
            if (form != null) {
                // The action is posted to the message thread rather than run here; the key counts
                // as handled even when no form is found.
                messageThread.post(form, act);
            }
            return true;
        }
        return done;
    }

    public static String getText(Object[] e) {
        if (e[HANDLER] != null) {
            return handler(e).getLabel(e);
        }
        // Null text reads as "".
        return e[TEXT] == null ? "" : (String) e[TEXT];
    }

    public static void setText(Object[] e, String text) {
        if (e[HANDLER] != null) {
            handler(e).setLabel(e, text);
        } else {
            e[TEXT] = text;
            // A running AutoScroll is given the new text as well.
            if (e[CONTROL] instanceof AutoScroll) {
                ((AutoScroll) e[CONTROL]).setText(text);
            }
        }
        // Repaints the element after either kind of change.
        repaintElement(e);
    }

    public static String getItem(Object[] e, int index) {
        if (e[HANDLER] != null) {
            // A handler is asked only by index; the element is not passed.
            return handler(e).getItem(index);
        }
        String[] items = (String[]) e[ITEMS];
        // Built-in kinds hold their items in a three-slot array, created by setItem.
        return items == null ? null : items[index];
    }

    public static void setItem(Object[] e, int index, String value) {
        if (e[HANDLER] != null) {
            handler(e).setItem(index, value);
            return;
        }
        if (e[ITEMS] == null) {
            // Created on the first item, with three slots.
            e[ITEMS] = new String[3];
        }
        ((String[]) e[ITEMS])[index] = value;
    }

    /** Whether the element has an action to run. */
    public static boolean hasAction(Object[] e) {
        return getItem(e, 0) != null;
    }

    /** Whether the element has a size, so it can be shown. */
    public static boolean hasSize(Object[] e) {
        // Both sides must be positive; closePopup sets zero so that the element counts as hidden.
        return getWidth2(e) > 0 && getHeight2(e) > 0;
    }

    /** Lays the element out in the given space; the element sets its own size. */
    public static void setBounds(Object[] e, int x, int y, int w, int h) {
        if (e[HANDLER] != null) {
            // A handler sizes itself and any children.
            handler(e).setBounds(e, x, y, w, h);
            return;
        }
        int[] ints = ints(e);
        // Insets are left, top, right and bottom; their sums grow the size of text and image
        // kinds.
        int[] in = borderInsets[unpackHigh(ints[I_FLAGS])];
        int iw = in[0] + in[2], ih = in[1] + in[3];
        Image img = (Image) e[IMAGE];
        ints[I_X] = x;
        ints[I_Y] = y;
        switch (ints[I_TYPE]) {
        case T_TEXT:
            ints[I_W] = w;
            // Text takes the full width given, and its height is one line of its font plus the
            // vertical insets.
            ints[I_H] = fonts[unpackMiddle(ints[I_FLAGS])].getHeight() + ih;
            break;
        case T_IMAGE:
        case T_IMAGE2:
        case T_FRAMES:
            // T_IMAGE shows one frame, T_IMAGE2 two stacked frames (normal and focused), and
            // T_FRAMES the count in I_MY, at least 1. For example, a 40x90 image with 3 frames and
            // insets 1 2 1 2 gives 42 by 34.
            int frames = ints[I_TYPE] == T_IMAGE ? 1 : ints[I_TYPE] == T_IMAGE2 ? 2 : Math.max(1, ints[I_MY]);
            ints[I_W] = img == null ? 0 : img.getWidth() + iw;
            ints[I_H] = img == null ? 0 : img.getHeight() / frames + ih;
            break;
        case T_SPACER:
            // A spacer's size comes from its margins, whatever space it is given.
            ints[I_W] = ints[I_MX];
            ints[I_H] = ints[I_MY];
            break;
        case T_BOX:
            ints[I_W] = w;
            ints[I_H] = 0;
            break;
        case T_VBOX_BOX:
            ints[I_W] = 0;
            ints[I_H] = h;
            break;
        case T_ROOT:
            // A root takes all the space it is given, and places its inner child inside its
            // insets.
            ints[I_W] = w;
            ints[I_H] = h;
            Object[] inner = inner(e);
            if (inner != null) {
                setBounds(inner, x + in[0], y + in[1], w - iw, h - ih);
            }
            break;
        default:
            // Other built-in kinds get no size, so nothing is painted for them.
            ints[I_W] = 0;
            ints[I_H] = 0;
        }
    }

    /** Brings the focused element under e into view and repaints e. */
    public static void revealFocus(Object[] e) {
        Object[] f = e;
        for (boolean deeper = true; deeper;) {
            deeper = false;
            Vector v = getChildren(f);
            // At each level, descends into the first child that holds the focus, down to the
            // deepest one.
            for (int i = 0; i < v.size() && !deeper; i++) {
                Object[] c = (Object[]) v.elementAt(i);
                if (getState(c) != -1) {
                    f = c;
                    deeper = true;
                }
            }
        }
        // The scroll and the repaint share one bracket, so they reach the screen as one repaint.
        beginRepaint();
        try {
            if (f != e) {
                // Only when something below e holds the focus; the nearest scroll pane above it is
                // asked to show it.
                scrollToShow(getParent(f), getX(f), getY(f), getWidth2(f), getHeight2(f), true);
            }
            repaintElement(e);
        } finally {
            endRepaint();
        }
    }

    /** Lays the current screen out again, after an element under it changed its size. */
    public static void relayout(Object[] e) {
        for (; e != null; e = getParent(e)) {
            // Sets width -1 on the element and each of its ancestors.
            setWidth(e, -1);
        }
        FormData form = currentForm;
        if (form != null) {
            synchronized (paintLock) {
                // Lays out the current form, not necessarily the one holding e, under paintLock,
                // then repaints it whole.
                form.redraw(false);
            }
            form.drawRegion(0, 0, form.width, form.height);
        }
    }

    /** Scrolls the scroll panes around the element so that the area shows. */
    public static boolean scrollToShow(Object[] e, int x, int y, int w, int h, boolean force) {
        for (; e != null; e = getParent(e)) {
            // The nearest ScrollPane, starting with e itself, decides; with none, the area counts
            // as shown.
            if (e[HANDLER] instanceof ScrollPane) {
                return ((ScrollPane) e[HANDLER]).makeVisible(e, x, y, w, h, force);
            }
        }
        return true;
    }

    /** Starts the element's running Control, ending the one it had. */
    public static void setControl(Object[] e, Control control) {
        Control old = (Control) e[CONTROL];
        e[CONTROL] = control;
        // The old Control is cancelled only when it is replaced by a different one; passing null
        // cancels it and leaves none.
        if (old != null && old != control) {
            TaskScheduler.cancel(old);
        }
        // The new Control is scheduled only if it is not running already.
        if (control != null && !TaskScheduler.isScheduled(control)) {
            TaskScheduler.schedule(control);
        }
    }

    /** Whether the element's screen is the one shown, so its animations may step. */
    public static boolean isOnCurrentScreen(Object[] e) {
        return isCurrentPage(findScreen(e));
    }

    ////////////////////////////// Painting //////////////////////////////

    /** Paints the element through its running Control, if any. */
    public static void render(Object[] e, GraphicsContext gc) {
        // The Control paints only where the element meets the clip; otherwise paint runs, which
        // checks the clip again.
        if (e[CONTROL] != null && isVisible(e, gc)) {
            ((Control) e[CONTROL]).paint(e, gc);
        } else {
            paint(e, gc);
        }
    }

    /** Paints the element where it meets the clip, without its Control. */
    public static void paint(Object[] e, GraphicsContext gc) {
        if (isVisible(e, gc)) {
            paintContent(e, gc);
        }
    }

    private static boolean isVisible(Object[] e, GraphicsContext gc) {
        Graphics g = gc.graphics;
        int[] ints = ints(e);
        // Strict comparisons: an element at x 0 and width 10 does not meet a clip starting at x
        // 10, so it is skipped.
        return ints[I_W] > 0 && ints[I_H] > 0 && ints[I_X] < g.getClipX() + g.getClipWidth()
            && ints[I_Y] < g.getClipY() + g.getClipHeight() && ints[I_X] + ints[I_W] > g.getClipX()
            && ints[I_Y] + ints[I_H] > g.getClipY();
    }

    /** Paints the element itself: its handler, or a built-in kind. */
    public static void paintContent(Object[] e, GraphicsContext gc) {
        if (e[HANDLER] != null) {
            // A handler paints its own subtree.
            handler(e).paint(e, gc);
            return;
        }
        int[] ints = ints(e);
        int flags = ints[I_FLAGS];
        boolean focused = ints[I_STATE] != -1;
        int x = ints[I_X], y = ints[I_Y], w = ints[I_W], h = ints[I_H];
        if (ints[I_TYPE] == T_ROOT) {
            int background = borderColors[unpackHigh(flags)][0];
            // A root fills its whole area with its style's fill colour, or white when the style
            // has none.
            gc.setColor(background == -1 ? 0xFFFFFF : background);
            gc.fillRect(x, y, w, h);
        } else if (flags > 0) {
            // Any non-zero style, even a font or colour alone, calls paintBorder, which draws
            // nothing for colours of -1.
            paintBorder(flags, focused, x, y, w, h, gc);
        }
        int[] in = borderInsets[unpackHigh(flags)];
        Image img = (Image) e[IMAGE];
        switch (ints[I_TYPE]) {
        case T_TEXT:
            String text = getText(e);
            TextMetrics font = fonts[unpackMiddle(flags)];
            // The free width beside the text. For example, width 100, insets 2 and 2 and text
            // width 40 leave 56, so centred text starts at x + 2 + 28.
            int room = w - in[0] - in[2] - font.getStringWidth(text);
            int tx = x + in[0] + (ints[I_ALIGN] == Graphics.RIGHT ? room : ints[I_ALIGN] == Graphics.HCENTER ? room / 2 : 0);
            // Clipped to the area inside the insets, widened by the text's width while an
            // AutoScroll runs.
            pushClip(gc, x + in[0], y + in[1], w - in[0] - in[2] + (e[CONTROL] instanceof AutoScroll ? font.getStringWidth(text) : 0), h - in[1] - in[3]);
            try {
                gc.setFont(font);
                // The colour depends on the focus.
                gc.setColor(focused ? focusedColors[unpackLow(flags)] : normalColors[unpackLow(flags)]);
                gc.drawText(text, tx, y + in[1], Graphics.TOP | Graphics.LEFT);
            } finally {
                // The clip is restored even if drawing throws.
                popClip(gc);
            }
            break;
        case T_IMAGE:
            if (img != null) {
                gc.drawImage(img, x + in[0], y + in[1], Graphics.TOP | Graphics.LEFT);
            }
            break;
        case T_IMAGE2:
        case T_FRAMES:
            if (img != null) {
                int frameH = h - in[1] - in[3];
                // A focused T_IMAGE2 shows its second frame by drawing the image one frame height
                // higher; T_FRAMES always draws frame 0 here.
                int frame = ints[I_TYPE] == T_IMAGE2 && focused ? 1 : 0;
                // The clip shows one frame's height of the image.
                pushClip(gc, x + in[0], y + in[1], w - in[0] - in[2], frameH);
                try {
                    gc.drawImage(img, x + in[0], y + in[1] - frame * frameH, Graphics.TOP | Graphics.LEFT);
                } finally {
                    popClip(gc);
                }
            }
            break;
        case T_ROOT:
            Vector v = getChildren(e);
            for (int i = 0; i < v.size(); i++) {
                // Children go through render, so their running Controls paint them.
                render((Object[]) v.elementAt(i), gc);
            }
            break;
        default:
            break;
        }
    }

    /**
     * One stack of saved clips per GraphicsContext, so nested pushClip and popClip calls restore
     * in reverse order.
     */
    private static final Hashtable clips = new Hashtable();

    /** Narrows the clip to the area, saving the clip it had for popClip. */
    public static void pushClip(GraphicsContext gc, int x, int y, int w, int h) {
        Graphics g = gc.graphics;
        synchronized (clips) {
            Vector stack = (Vector) clips.get(gc);
            if (stack == null) {
                stack = new Vector();
                clips.put(gc, stack);
            }
            int tx = g.getTranslateX(), ty = g.getTranslateY();
            // Saved in untranslated coordinates. With a translation of 5 and clip x 10, the saved
            // x is 15; if the translation is 8 at pop time, popClip sets 7, the same place on
            // screen.
            stack.addElement(new int[] { g.getClipX() + tx, g.getClipY() + ty, g.getClipWidth(), g.getClipHeight() });
        }
        // Intersects with the current clip; negative sizes count as 0.
        g.clipRect(x, y, Math.max(0, w), Math.max(0, h));
    }

    public static void popClip(GraphicsContext gc) {
        Graphics g = gc.graphics;
        int[] c;
        synchronized (clips) {
            Vector stack = (Vector) clips.get(gc);
            // A pop without a matching push does nothing.
            if (stack == null || stack.isEmpty()) {
                return;
            }
            c = (int[]) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            if (stack.isEmpty()) {
                // An emptied stack is removed, so the table keeps no reference to the context.
                clips.remove(gc);
            }
        }
        g.setClip(c[0] - g.getTranslateX(), c[1] - g.getTranslateY(), c[2], c[3]);
    }

    /** Narrows the clip to the element's bounds; popClip ends it. */
    public static void clipTo(Object[] e, GraphicsContext gc) {
        pushClip(gc, getX(e), getY(e), getWidth2(e), getHeight2(e));
    }

    public static boolean isClipVisible(GraphicsContext gc) {
        return gc.graphics.getClipWidth() > 0 && gc.graphics.getClipHeight() > 0;
    }

    /** Fills the background of a border style and draws its frame, in focus colours if focused. */
    public static void paintBorder(int flags, boolean focused, int x, int y, int w, int h, GraphicsContext gc) {
        int[] c = borderColors[unpackHigh(flags)];
        // The focused fill and frame are used only when the style defines them; otherwise the
        // plain ones are.
        int fill = focused && c[1] != -1 ? c[1] : c[0];
        int frame = focused && c[3] != -1 ? c[3] : c[2];
        if (fill != -1) {
            gc.setColor(fill);
            gc.fillRect(x, y, w, h);
        }
        // The frame is a one-pixel rectangle inside the bounds, hence w - 1 and h - 1.
        if (frame != -1 && w > 0 && h > 0) {
            gc.setColor(frame);
            gc.graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Tiles the image of a border style over the area; a style without one paints its border. */
    public static void tileImage(int flags, boolean focused, int x, int y, int w, int h, GraphicsContext gc) {
        Image img = borderImages[unpackHigh(flags)];
        if (img == null) {
            // A style without an image falls back to its fill and frame.
            paintBorder(flags, focused, x, y, w, h, gc);
            return;
        }
        pushClip(gc, x, y, w, h);
        try {
            // Tiles from the top-left corner; the last row and column are cut by the clip.
            for (int ty = y; ty < y + h; ty += img.getHeight()) {
                for (int tx = x; tx < x + w; tx += img.getWidth()) {
                    gc.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        } finally {
            popClip(gc);
        }
    }

    /** The element painted off-screen, as ARGB pixels of its size. */
    public static int[] renderPixels(Object[] e, GraphicsContext gc) {
        int w = getWidth2(e), h = getHeight2(e);
        // An element without a size gives an empty array.
        if (w <= 0 || h <= 0) {
            return new int[0];
        }
        GraphicsContext off = GraphicsContext.create(w, h);
        // The translation puts the element's corner at the origin of the off-screen context.
        off.translate(-getX(e), -getY(e));
        // paintContent is used, so a running Control does not take part.
        paintContent(e, off);
        int[] pixels = new int[w * h];
        off.getPixels(pixels, 0, w, getX(e), getY(e), w, h);
        return pixels;
    }

    // Dirty region, gathered between beginRepaint and endRepaint of each thread.
    private static final Hashtable depths = new Hashtable();
    /**
     * One union rectangle {left, top, right, bottom} shared by all threads, while depths counts
     * brackets per thread.
     */
    private static int[] dirty;

    public static void beginRepaint() {
        synchronized (depths) {
            int[] d = (int[]) depths.get(Thread.currentThread());
            if (d == null) {
                depths.put(Thread.currentThread(), d = new int[1]);
            }
            // Counts nesting, so only the outermost endRepaint flushes.
            d[0]++;
        }
    }

    public static void endRepaint() {
        int[] r = null;
        synchronized (depths) {
            int[] d = (int[]) depths.get(Thread.currentThread());
            // The outermost end, or an end without a begin, takes the union and clears it. Because
            // the rectangle is shared, this also flushes areas that other threads added.
            if (d == null || --d[0] <= 0) {
                depths.remove(Thread.currentThread());
                r = dirty;
                dirty = null;
            }
        }
        if (r != null) {
            // Repaints outside the lock. For example, areas (0,0,10,10) and (20,5,10,10) give one
            // repaint of (0,0,30,15).
            repaintRegion(r[0], r[1], r[2] - r[0], r[3] - r[1]);
        }
    }

    /** Adds the area, in screen coordinates, to the region to repaint. */
    public static void addDirtyArea(int x, int y, int w, int h) {
        // Empty areas are ignored.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The method's own bracket means an area added outside any bracket is repainted at once.
        beginRepaint();
        synchronized (depths) {
            if (dirty == null) {
                dirty = new int[] { x, y, x + w, y + h };
            } else {
                dirty[0] = Math.min(dirty[0], x);
                dirty[1] = Math.min(dirty[1], y);
                dirty[2] = Math.max(dirty[2], x + w);
                dirty[3] = Math.max(dirty[3], y + h);
            }
        }
        endRepaint();
    }

    /** Marks the element's area to repaint. */
    public static void repaintElement(Object[] e) {
        // Starts from the parent, so the nearest scroll pane above the element handles the area.
        repaintArea(getParent(e), getX(e), getY(e), getWidth2(e), getHeight2(e));
    }

    /** Marks an area given in the coordinates of the element's content to repaint. */
    public static void repaintArea(Object[] e, int x, int y, int w, int h) {
        // The nearest ScrollPane, starting with e, takes the area; without one, the coordinates
        // are used as screen coordinates.
        for (; e != null; e = getParent(e)) {
            if (e[HANDLER] instanceof ScrollPane) {
                ((ScrollPane) e[HANDLER]).repaintArea(e, x, y, w, h);
                return;
            }
        }
        addDirtyArea(x, y, w, h);
    }

    private static void repaintRegion(int x, int y, int w, int h) {
        FormData form = currentForm;
        // Repaints are dropped when no form is shown or while shutting down.
        if (form == null || closing) {
            return;
        }
        if (form.canvas instanceof PartialRepaintCanvas) {
            // the form's lock before the canvas buffer's, the order a paint under that lock takes
            synchronized (paintLock) {
                ((PartialRepaintCanvas) form.canvas).repaintRegion(x, y, w, h);
            }
        } else {
            // Canvases other than PartialRepaintCanvas get a plain Canvas.repaint of the area.
            form.canvas.repaint(x, y, w, h);
        }
    }

    /** Repaints the whole current screen. */
    public static void renderCurrentPage() {
        FormData form = currentForm;
        if (form != null) {
            form.drawRegion(0, 0, form.width, form.height);
        }
    }

    public static void serviceRepaints() {
        if (canvas != null) {
            canvas.serviceRepaints();
        }
    }

    ////////////////////////////// Screens //////////////////////////////

    public static Canvas getDefaultCanvas() {
        return defaultCanvas;
    }

    public static Canvas getDisplayCanvas() {
        return displayCanvas;
    }

    public static void showCanvas(Canvas c) {
        Display display = Display.getDisplay(midlet);
        // Switches only when another displayable is shown.
        if (display.getCurrent() != c) {
            display.setCurrent(c);
        }
    }

    public static boolean isCurrentPage(FormData form) {
        return form != null && form == currentForm;
    }

    public static boolean isUiThread() {
        // The UI thread is the one that called startMidlet.
        return Thread.currentThread() == uiThread;
    }

    public static int stackSize() {
        return screens.size();
    }

    /** Puts a screen on the stack and shows it. */
    static void pushScreen(FormData form, String url, String dataKey) {
        // Suspends scheduled tasks of kind 0 before the new screen shows.
        TaskScheduler.suspendByKind((byte) 0);
        // The entry is {form, url, data key}, which runCommand and popScreen read back.
        screens.addElement(new Object[] { form, url, dataKey });
        // The form is updated, then its transition and its Controls are started.
        form.update();
        transition(form);
        startControls(form.root);
    }

    /** Slides a screen in as it shows, as its tr attribute says: type, flags, milliseconds. */
    private static void transition(FormData form) {
        String tr = getAttribute(form.root, "tr");
        Object[] inner = inner(form.root);
        if (tr != null && inner != null) {
            // tr is "type,flags[,ms]", with commas read as spaces: "1,2,300" slides with type 1
            // and flags 2 over 300 ms; without a third value it lasts 500.
            String[] a = words(tr.replace(',', ' '), null);
            SlideTransition slide = new SlideTransition(num(a[0]), num(a[1]), inner);
            slide.setTiming(a.length > 2 ? num(a[2]) : 500, 40);
            // The slide moves the root's first child, not the root itself.
            setControl(inner, slide);
        }
    }

    /** Closes the current screen and shows the one below it, loaded again if it is dirty. */
    public static void popScreen() {
        synchronized (screens) {
            // The bottom screen is never closed.
            if (screens.size() < 2) {
                return;
            }
            FormData form = (FormData) ((Object[]) screens.lastElement())[0];
            screens.removeElementAt(screens.size() - 1);
            closeScreen(form);
            Object[] below = (Object[]) screens.lastElement();
            FormData back = (FormData) below[0];
            // A dirty screen below is closed and opened again from its URL and data key, so it is
            // rebuilt and its "" action runs again.
            if (back.dirty) {
                screens.removeElementAt(screens.size() - 1);
                closeScreen(back);
                ScriptError.openScreen((String) below[1], (String) below[2]);
            } else {
                // A clean screen is updated and plays its transition again.
                back.update();
                transition(back);
            }
        }
    }

    private static void closeScreen(FormData form) {
        // Marks the form closed, cancels its tasks, drops its bound widgets and removes it from
        // every registry Vector.
        form.closed = true;
        TaskScheduler.cancelForGroup(form);
        ScriptError.unbind(form);
        for (Enumeration e = FormData.registry.elements(); e.hasMoreElements();) {
            ((Vector) e.nextElement()).removeElement(form);
        }
        if (currentForm == form) {
            currentForm = null;
        }
    }

    public static Vector getNamedVector(String name, FormData form) {
        // The c elements of the named action, or null.
        return (Vector) form.actions.get(name);
    }

    /** Sets the commands of an action, giving back the ones it had. */
    public static Vector swapNamedVector(String name, Vector commands, FormData form) {
        Vector old = (Vector) form.actions.get(name);
        // A null Vector removes the action.
        if (commands == null) {
            form.actions.remove(name);
        } else {
            form.actions.put(name, commands);
        }
        return old;
    }

    public static Vector swapNamedCommand(String name, Object[] command, FormData form) {
        Vector v = null;
        // A single command is wrapped in a new Vector; null removes the action.
        if (command != null) {
            v = new Vector();
            v.addElement(command);
        }
        return swapNamedVector(name, v, form);
    }

    ////////////////////////////// Errors //////////////////////////////

    /** Shows the error to the user; the program goes on when it is dismissed. */
    public static void reportError(ScriptError error) {
        synchronized (depths) {
            // Forgets this thread's repaint depth, so the next endRepaint on this thread flushes
            // at once.
            depths.remove(Thread.currentThread());
        }
        error.printStackTrace();
        // Without a MIDlet the error is only printed.
        if (midlet == null) {
            return;
        }
        Display display = Display.getDisplay(midlet);
        Alert alert = new Alert("Error", error.getMessage(), null, AlertType.ERROR);
        // The alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Displayable next = display.getCurrent();
        errorAlert = alert;
        // Display.setCurrent(Alert, Displayable) rejects an Alert as the next screen, so the alert
        // is then shown alone.
        if (next == null || next instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    public static void handleError(ScriptError error) {
        reportError(error);
    }

    /** Whether an error is shown, reporting one that a paint left behind. */
    public static boolean isPendingError() {
        ScriptError e = pendingError;
        // Read once and cleared before reporting, so each error is shown once.
        if (e != null) {
            pendingError = null;
            reportError(e);
            return true;
        }
        // Otherwise, whether the last error alert is still on screen.
        return errorAlert != null && errorAlert.isShown();
    }

    ////////////////////////////// Start and end //////////////////////////////

    /** Shows the splash while loading settings and styles, then opens the start screen. */
    public static void startMidlet(MIDlet m) {
        midlet = m;
        // Cleared so that a new start in the same VM repaints again.
        closing = false;
        uiThread = Thread.currentThread();
        SplashCanvas splash = new SplashCanvas();
        Display.getDisplay(m).setCurrent(splash);
        try {
            // The splash steps 10, 20, 20, 20 and 30 add up to 100.
            splash.addProgress(10);
            // The settings file is required; without it, openResource throws a code 2 error, which
            // is caught below and shown.
            settings = new PropertiesFile(openResource("/settings.txt"));
            delayMs = Integer.parseInt(getProperty("progress-delay", "600"));
            splash.addProgress(20);
            loadStyles(getProperty("styles", "/styles.txt"));
            splash.addProgress(20);
            String dictionary = getProperty("wbxml", null);
            if (dictionary != null) {
                wbxml = new WbxmlDecoder("wbxml", new PropertiesFile(openResource(dictionary)));
            }
            // The canvases must exist before the wait popup, whose layout reads the canvas size.
            defaultCanvas = new PartialRepaintCanvas();
            displayCanvas = new GameCanvas();
            canvas = defaultCanvas;
            // The message thread is created and started only once per VM.
            if (messageThread == null) {
                messageThread = MessageThread.getInstance();
                messageThread.start();
            }
            splash.addProgress(20);
            String wait = getProperty("wait", null);
            if (wait != null) {
                delayedPopup = build(parseXml(readResource(wait, true), null), null);
                // The type is forced to T_WAIT after build.
                setType(delayedPopup, T_WAIT);
                setBounds(delayedPopup, 0, 0, canvas.getWidth(), canvas.getHeight());
            }
            try {
                // Starts the SMS listener with the MIDlet, and with null when that returns false.
                if (!SmsListenerRegistrar.startSmsListener(m)) {
                    SmsListenerRegistrar.startSmsListener(null);
                }
            } catch (IllegalStateException listening) {
                // a MIDlet started again in the same VM listens already
            }
            SuiteController.resetSuites();
            // Suites and messages are listed before the start screen runs, so its first action can
            // read Midlet.* and Message.*.
            ScriptError.refreshMessages();
            splash.addProgress(30);
            // start-key names the property holding the start command line, "start" by default.
            String start = getProperty("start-key", "start");
            SuiteController.putCommandLine(start);
            SuiteController.runCommandLine(SuiteController.urlDecodeProperty(m, start));
        } catch (ScriptError e) {
            reportError(e);
        } catch (Exception e) {
            // Any other failure during start is reported as a general error, code 0, with its
            // cause.
            reportError(new ScriptError(0, "start", e));
        }
    }

    /** Ends the program: animations, stores and the MIDlet. */
    public static void shutdown() {
        // Runs only once, and only after startMidlet.
        if (closing || midlet == null) {
            return;
        }
        closing = true;
        // Cancels tasks of kind 1; closeStores failures are ignored, so notifyDestroyed still
        // runs.
        TaskScheduler.cancelByKind((byte) 1);
        try {
            PurchaseStore.closeStores();
        } catch (Exception ignored) {
        }
        screens.removeAllElements();
        currentForm = null;
        midlet.notifyDestroyed();
    }

    /** Reads the styles: border styles bN, fonts fN, colours cN and the scroll-bar skin. */
    private static void loadStyles(String url) throws Exception {
        PropertiesFile p = new PropertiesFile(openResource(url));
        int n = 1;
        // Style 0 always exists; indices count up to the first gap. With b1, b2 and f3, n is 4;
        // with b1 and b3, n is 2, and b3 is ignored.
        while (p.containsKey("b" + n) || p.containsKey("f" + n) || p.containsKey("c" + n)) {
            n++;
        }
        borderInsets = new int[n][];
        borderColors = new int[n][];
        borderImages = new Image[n];
        fonts = new TextMetrics[n];
        normalColors = new int[n];
        focusedColors = new int[n];
        for (int i = 0; i < n; i++) {
            // bN is "left top right bottom fill focusedFill frame focusedFrame [image]"; "-" means
            // no colour.
            String[] b = words(p.getProperty("b" + i), "0 0 0 0 - - - -");
            borderInsets[i] = new int[] { num(b[0]), num(b[1]), num(b[2]), num(b[3]) };
            borderColors[i] = new int[] { colour(b[4]), colour(b[5]), colour(b[6]), colour(b[7]) };
            borderImages[i] = b.length > 8 ? ImageCache.getImage(b[8]) : null;
            String[] f = words(p.getProperty("f" + i), "0 0 0");
            // Two words name a bitmap font image and its data resource; otherwise three numbers go
            // to FontCache.getFont.
            fonts[i] = f.length == 2
                ? FontCache.loadFont(ImageCache.getImage(f[0]), readResource(f[1], true), 0)
                : FontCache.getFont(num(f[0]), num(f[1]), num(f[2]));
            // Normal and focused colours in hex, black when absent.
            String[] c = words(p.getProperty("c" + i), "000000 000000");
            normalColors[i] = colour(c[0]);
            focusedColors[i] = colour(c[1]);
        }
        String[] s = words(p.getProperty("scroll"), null);
        if (s != null) {
            // scroll takes four numbers and an optional name; the first and third are passed
            // shifted left 16 bits.
            scrollBarSkin = new ElementBox(num(s[0]) << 16, num(s[1]), true, s.length > 4 ? s[4] : null);
            scrollBarSkin.setSize(num(s[2]) << 16, num(s[3]), false, s.length > 4 ? s[4] : null);
        }
    }

    private static String[] words(String s, String fallback) {
        // The fallback is used when the text is null; null for both gives null.
        if (s == null) {
            s = fallback;
        }
        if (s == null) {
            return null;
        }
        // Split on single spaces; runs of spaces yield no empty words.
        Vector v = ScriptError.split(s.trim(), ' ');
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** A number in decimal, or in hex after 0x. */
    private static int num(String s) {
        s = s.trim();
        // "0x1F" gives 31, and "12" gives 12.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    private static int colour(String s) {
        // Any text starting with "-" means no colour (-1); otherwise it is hex, as "FF0000".
        return s.startsWith("-") ? -1 : Integer.parseInt(s, 16);
    }

    ////////////////////////////// Building screens //////////////////////////////

    /**
     * Turns a parsed tree into widgets: each tag of TAGS gets its type, style, name, action, text
     * and handler; c elements become the commands of the form's actions, k elements its canvas
     * commands, and popups leave the tree to be opened by name.
     */
    static Object[] build(Object[] e, FormData form) {
        // The outer form is saved and restored in finally, so a nested build made by a handler
        // leaves the outer build's form in place.
        FormData outer = building;
        building = form;
        try {
            Vector widgets = new Vector();
            Vector kids = getChildren(e);
            for (int i = 0; i < kids.size(); i++) {
                Object[] k = (Object[]) kids.elementAt(i);
                String tag = getTag(k);
                // c and k elements leave the tree; without a form they are dropped.
                if ("c".equals(tag) || "k".equals(tag)) {
                    if (form != null) {
                        addCommand(k, form);
                    }
                    continue;
                }
                // Children are built first, so a parent's handler is made over finished children.
                build(k, form);
                k[PARENT] = e;
                if (getType(k) == T_POPUP) {
                    // Popups leave the tree with no parent and point at the form instead; the mai
                    // command opens them through their variable.
                    k[PARENT] = null;
                    k[DISPLAY] = form;
                } else {
                    widgets.addElement(k);
                }
            }
            // The children now hold only widgets, in document order.
            e[KIDS] = widgets;
            String tag = getTag(e);
            int kind = -1;
            for (int i = 0; i < TAGS.length; i++) {
                if (TAGS[i].equals(tag)) {
                    kind = i;
                }
            }
            // An unknown tag is a script error, code 1.
            if (kind < 0) {
                throw new ScriptError(1, "unknown tag " + tag);
            }
            int[] ints = ints(e);
            ints[I_TYPE] = TYPES[kind];
            // b = 2, f = 1 and c = 3 pack to 0x020103.
            ints[I_FLAGS] = intAttribute(e, "b", 0) << 16 | intAttribute(e, "f", 0) << 8 | intAttribute(e, "c", 0);
            ints[I_ALIGN] = alignmentOf(getAttribute(e, "al"));
            // mx falls back to w and my to h, so <gap w="5" h="3"/> is a 5x3 spacer.
            ints[I_MX] = intAttribute(e, "mx", intAttribute(e, "w", 0));
            ints[I_MY] = intAttribute(e, "my", intAttribute(e, "h", 0));
            String src = getAttribute(e, "src");
            if (src != null) {
                e[IMAGE] = ImageCache.getImage(src);
            }
            // The trimmed text is expanded, so {name} takes a '$' attribute.
            String text = e[TEXT] == null ? null : ScriptError.expand(((String) e[TEXT]).trim());
            // Text such as "*Midlet.count" is read as a variable; a '*' name is also bound, so
            // that putResource updates it later.
            if (text != null && form != null && text.length() > 1 && "*$.".indexOf(text.charAt(0)) != -1) {
                if (text.charAt(0) == '*') {
                    ScriptError.bind(text, e);
                }
                text = form.getString(text);
            }
            // Cleared before the handler is made, so the handler does not see the raw text.
            e[TEXT] = null;
            e[HANDLER] = makeHandler(kind, e, form, text);
            // Handlers receive non-empty text through setText, except ii and nb (kinds 23 and 27);
            // otherwise the slot keeps the text unless the handler already set one.
            if (text != null && text.length() > 0 && e[HANDLER] != null && kind != 23 && kind != 27) {
                setText(e, text);
            } else if (e[TEXT] == null) {
                e[TEXT] = text;
            }
            String name = getAttribute(e, "n");
            if (name != null && form != null) {
                // A named widget becomes a form variable under its name.
                form.variables.put(name, e);
            }
            String action = getAttribute(e, "a");
            if (action != null) {
                // The a attribute becomes item 0, the action that FIRE posts.
                setItem(e, 0, action);
            }
            // Controls are created here but started later, by startControls.
            startEffect(e, form);
            return e;
        } finally {
            building = outer;
        }
    }

    private static Object[] child(Object[] e) {
        if (getChildren(e).isEmpty()) {
            throw new ScriptError(1, getTag(e) + " needs a child");
        }
        // The first child; an element without children is a script error, code 1.
        return getChild(e, 0);
    }

    private static boolean flag(Object[] e, String key, boolean value) {
        String s = getAttribute(e, key);
        // A value starting with "t" is true and any other value false; absence gives the default.
        return s == null ? value : s.startsWith("t");
    }

    private static Scrollable makeHandler(int kind, Object[] e, FormData form, String text) {
        switch (kind) {
        case 1:
        case 2:
            // tp, when given, is the index of a child passed to BoxLayout.
            int tp = intAttribute(e, "tp", -1);
            BoxLayout box = tp < 0 ? new BoxLayout(e, getChildren(e))
                : new BoxLayout(e, getChildren(e), null, getChild(e, tp));
            if (getAttribute(e, "al") != null) {
                box.setAlignment(getAttribute(e, "al"));
            }
            return box;
        case 6:
            // ia keeps its interval (fi, default 100) and frame count (fc, default 1) in the
            // margins and paints as the built-in T_FRAMES under a FrameAnimation.
            ints(e)[I_MX] = intAttribute(e, "fi", 100);
            ints(e)[I_MY] = intAttribute(e, "fc", 1);
            e[CONTROL] = new FrameAnimation(e);
            return null;
        case 8:
            // A fill with vt="t" grows vertically.
            if (flag(e, "vt", false)) {
                setType(e, T_VBOX_BOX);
            }
            return null;
        case 9:
            // sc wraps its first child; its sc flag defaults to true.
            return new ScrollPane(e, child(e), flag(e, "sc", true));
        case 10:
            return new TableMenu(e, intAttribute(e, "cl", 0), intAttribute(e, "rw", 0),
                getAttribute(e, "mk"), getAttribute(e, "wr"), getAttribute(e, "fa"));
        case 11:
            return new Barrel(e, intAttribute(e, "ib", 0), getAttribute(e, "bg"), getAttribute(e, "wr"),
                getAttribute(e, "fa"), flag(e, "vt", true));
        case 12:
            return new ThumbnailLayout(e, getAttribute(e, "bg"), getAttribute(e, "wr"), flag(e, "vt", false),
                intAttribute(e, "sc", 50), getAttribute(e, "fa"));
        case 13:
            return new Perspective(e, attr(e, "ha", "c"), attr(e, "va", "c"), intAttribute(e, "an", 30),
                intAttribute(e, "ta", 90), getAttribute(e, "ca"), intAttribute(e, "sp", 0), getAttribute(e, "ci"));
        case 14:
            return new TabSelector(e, getAttribute(e, "sel"));
        case 15:
            return new ReflectEffect(e, intAttribute(e, "dr", 2), intAttribute(e, "sc", 50),
                intAttribute(e, "pd", 0), intAttribute(e, "fs", 60), intAttribute(e, "fe", 0));
        case 16:
            return new GridLayout2(e, intAttribute(e, "pc", 100));
        case 18:
            return new GridLayout();
        case 19:
            return new SingleChildLayout(intAttribute(e, "sp", 1));
        case 20:
            // The default size is that of the canvas, so the canvas must exist before popups are
            // built.
            Popup p = new Popup(attr(e, "ha", "c"), attr(e, "va", "c"), intAttribute(e, "w", canvas.getWidth()),
                intAttribute(e, "h", canvas.getHeight()), getAttribute(e, "tg"));
            if (form != null && p.target != null) {
                // The target is looked up among variables already registered, that is, named
                // elements built earlier in the document or inside the popup.
                p.anchorArea = (Object[]) form.variables.get(p.target);
                p.anchorCorner = getAttribute(e, "co");
            }
            p.useLayerHeight = flag(e, "ul", false);
            if (getAttribute(e, "l") != null || getAttribute(e, "r") != null) {
                // When either l or r is given, soft keys 0 and 2 are set, and a missing one
                // becomes "".
                p.setSoftkey(0, attr(e, "l", ""), null);
                p.setSoftkey(2, attr(e, "r", ""), null);
            }
            // Called only to require a child.
            child(e);
            return p;
        case 21:
            String[] labels = new String[softKeyNames.length];
            // One label per soft-key name, null where the sk element lacks it.
            for (int i = 0; i < labels.length; i++) {
                labels[i] = getAttribute(e, softKeyNames[i]);
            }
            SoftKeyMenu menu = new SoftKeyMenu(form, e, labels);
            for (int i = 0; i < labels.length; i++) {
                if (form != null && labels[i] != null) {
                    // Each given label gets a type-47 element registered as softkey.<name>, which
                    // openPopup checks for pl and pr.
                    Object[] binding = newRawElement(47);
                    binding[HANDLER] = new NamedVariableBinding(labels[i], e);
                    form.variables.put("softkey." + softKeyNames[i], binding);
                }
            }
            return menu;
        case 22:
            // cl is a hex colour, black by default.
            return new ProgressBar(e, intAttribute(e, "ms", 4), colour(attr(e, "cl", "000000")), intAttribute(e, "dr", 0));
        case 23:
            return new ImageItem(e);
        case 24:
            // st gets its text in the constructor, not through setText.
            return new ScrollTextItem(e, text, intAttribute(e, "dl", 100), intAttribute(e, "sp", 2));
        case 25:
            return new TeaserRow();
        case 26:
            return new EmptyContainer();
        case 27:
            // nb gets its text in the constructor, not through setText.
            return new NamedBinding(text);
        default:
            return null;
        }
    }

    private static String attr(Object[] e, String key, String value) {
        String s = getAttribute(e, key);
        return s == null ? value : s;
    }

    /**
     * Makes the AutoScroll of an element's as attribute and the effect its fx attribute names: kind,
     * flags, duration, type; startControls starts them.
     */
    private static void startEffect(Object[] e, FormData form) {
        String as = getAttribute(e, "as");
        if (as != null) {
            String[] a = words(as.replace(',', ' '), null);
            // as is "a,b,c[,mode]", with commas read as spaces; mode defaults to "both".
            AutoScroll scroll = new AutoScroll(e, num(a[0]), num(a[1]), num(a[2]), a.length > 3 ? a[3] : "both");
            scroll.setText(getText(e));
            e[CONTROL] = scroll;
        }
        String fx = getAttribute(e, "fx");
        if (fx == null) {
            return;
        }
        String[] a = words(fx.replace(',', ' '), null);
        // fx is "kind[,flags[,ms[,type]]]": "sl,2,300" gives OffsetSlideEffect with flags 2 and
        // 300 ms. flags default to 1 and ms to 500.
        int flags = a.length > 1 ? num(a[1]) : 1;
        TimedEffect effect;
        if ("sl".equals(a[0])) {
            effect = new OffsetSlideEffect(flags, e);
        } else if ("wv".equals(a[0])) {
            effect = new WaveEffect(flags, e);
        } else if ("fa".equals(a[0])) {
            effect = new PixelFadeEffect(flags, e);
        } else if ("zm".equals(a[0])) {
            effect = new RotatingLayer(flags, e);
        } else if ("wp".equals(a[0])) {
            effect = new FadeTransition(flags, e);
        } else if ("tr".equals(a[0])) {
            // Only tr reads the fourth value, its type, 0 by default.
            effect = new SlideTransition(a.length > 3 ? num(a[3]) : 0, flags, e);
        } else {
            // An unknown effect is a script error, code 1.
            throw new ScriptError(1, "unknown effect " + a[0]);
        }
        effect.setTiming(a.length > 2 ? num(a[2]) : 500, 40);
        String done = getAttribute(e, "fd");
        if (done != null && form != null) {
            // fd names an action of the form to run when the effect ends.
            effect.setOnFinish(form, done);
        }
        // started by startControls once the screen is laid out
        e[CONTROL] = effect;
    }

    /** Starts the Controls of the tree that do not run yet. */
    private static void startControls(Object[] e) {
        // Depth first; a Control already running is left alone. Popups are not in the tree, so
        // their Controls are not started here.
        if (e[CONTROL] != null && !TaskScheduler.isScheduled((Control) e[CONTROL])) {
            TaskScheduler.schedule((Control) e[CONTROL]);
        }
        Vector v = getChildren(e);
        for (int i = 0; i < v.size(); i++) {
            startControls((Object[]) v.elementAt(i));
        }
    }

    private static void addCommand(Object[] c, FormData form) {
        String name = getAttribute(c, "n");
        if ("k".equals(getTag(c))) {
            // Command priorities follow the order of k elements: the first gets 1 and the second
            // 2, since each adds two entries.
            form.commandActions.addElement(new Command(attr(c, "l", ""), Command.SCREEN, form.commandActions.size() / 2 + 1));
            // The action text follows its Command, the pairing commandAction relies on.
            form.commandActions.addElement(attr(c, "a", ""));
            return;
        }
        if (name == null) {
            // A c without n joins the "" action, which openScreen runs first.
            name = "";
        }
        Vector v = (Vector) form.actions.get(name);
        if (v == null) {
            form.actions.put(name, v = new Vector());
        }
        // Commands of one action keep document order.
        v.addElement(c);
    }

    /** Builds the form of a screen from its resource; the caller runs its "" action. */
    static FormData buildScreen(byte[] data) {
        Object[] raw = parseXml(data, null);
        FormData form = new FormData();
        form.variables = new ResourceTable();
        form.actions = new Hashtable();
        form.commandActions = new Vector();
        Object[] root = build(raw, form);
        if (getType(root) != T_ROOT) {
            // The root must be the s tag; anything else is a script error, code 1.
            throw new ScriptError(1, "a screen starts with the s tag");
        }
        form.init(form.variables, form.commandActions, form.actions, flag(root, "dc", false));
        form.root = root;
        // Lets findScreen reach the form from any widget.
        root[DISPLAY] = form;
        // The focus goes to the first element that takes it.
        focusElement(root, true, false);
        return form;
    }

    ////////////////////////////// Markup //////////////////////////////

    /** Parses a screen, XML text or WBXML, into a tree of tag elements. */
    public static Object[] parseXml(byte[] data, Object[] looper) {
        if (WbxmlDecoder.isWbxml(data)) {
            // WBXML needs the dictionary named by the wbxml setting.
            if (wbxml == null) {
                throw new ScriptError(1, "no WBXML dictionary");
            }
            return wbxml.decode(data, interned, looper);
        }
        String s;
        try {
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is not available.
            s = new String(data);
        }
        // A one-element array serves as the cursor shared by the recursive parse.
        int[] pos = { 0 };
        skipMarkup(s, pos);
        return parseElement(s, pos, looper);
    }

    /** Skips white space, the XML declaration and comments. */
    private static void skipMarkup(String s, int[] pos) {
        while (true) {
            // Characters up to the space character count as white space.
            while (pos[0] < s.length() && s.charAt(pos[0]) <= ' ') {
                pos[0]++;
            }
            if (s.startsWith("<?", pos[0]) || s.startsWith("<!", pos[0])) {
                // "<!--" ends at "-->", while "<?" and other "<!" markup end at the next '>'.
                int end = s.indexOf(s.startsWith("<!--", pos[0]) ? "-->" : ">", pos[0]);
                if (end < 0) {
                    throw new ParseOffsetException("unclosed markup");
                }
                // Steps past the terminator: three characters for "-->", otherwise one.
                pos[0] = end + (s.startsWith("-->", end) ? 3 : 1);
            } else {
                return;
            }
        }
    }

    private static Object[] parseElement(String s, int[] pos, Object[] looper) {
        if (!s.startsWith("<", pos[0])) {
            throw new ParseOffsetException("tag expected at " + pos[0]);
        }
        int p = pos[0] + 1;
        int q = p;
        // The tag name ends at white space, '/' or '>'.
        while (q < s.length() && " \t\r\n/>".indexOf(s.charAt(q)) == -1) {
            q++;
        }
        Object[] e = newTagElement(intern(s.substring(p, q), null));
        while (true) {
            while (q < s.length() && s.charAt(q) <= ' ') {
                q++;
            }
            if (q >= s.length()) {
                throw new ParseOffsetException("unclosed tag " + getTag(e));
            }
            char c = s.charAt(q);
            if (c == '/' || c == '>') {
                break;
            }
            // A name runs up to the next '=', and its value must be quoted with ' or ".
            int eq = s.indexOf('=', q);
            int open = eq + 1;
            while (open < s.length() && s.charAt(open) <= ' ') {
                open++;
            }
            if (eq < 0 || open >= s.length()) {
                throw new ParseOffsetException("attribute without value at " + q);
            }
            char quote = s.charAt(open);
            int close = s.indexOf(quote, open + 1);
            if (close < 0 || (quote != '"' && quote != '\'')) {
                throw new ParseOffsetException("bad attribute value at " + open);
            }
            // The name is trimmed and interned; the value is unescaped.
            setAttribute(e, intern(s.substring(q, eq).trim(), null), unescape(s.substring(open + 1, close)));
            q = close + 1;
        }
        if (s.charAt(q) == '/') {
            // "/>" closes the element with no content.
            pos[0] = q + 2;
            return e;
        }
        pos[0] = q + 1;
        while (true) {
            int lt = s.indexOf('<', pos[0]);
            if (lt < 0) {
                throw new ParseOffsetException("unclosed tag " + getTag(e));
            }
            // Text runs are trimmed and joined without spaces: "a <b/> c" gives "ac".
            String text = s.substring(pos[0], lt).trim();
            if (text.length() > 0) {
                appendText(e, unescape(text));
            }
            pos[0] = lt;
            if (s.startsWith("</", lt)) {
                // The closing tag's name is not compared with the opening one.
                pos[0] = s.indexOf('>', lt) + 1;
                return e;
            }
            if (s.startsWith("<!", lt)) {
                skipMarkup(s, pos);
                continue;
            }
            Object[] child = parseElement(s, pos, looper);
            if ("unfold".equals(getTag(child))) {
                // An unfold is expanded at parse time, in place, into its parent.
                expandLoop(child, e, looper);
            } else {
                addChild(e, child);
            }
        }
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        String[] names = { "&lt;", "&gt;", "&amp;", "&quot;", "&apos;" };
        String chars = "<>&\"'";
        for (int i = 0; i < s.length(); i++) {
            int k = 0;
            // Only the five named entities are decoded; other entities stay as they are.
            while (k < names.length && !s.startsWith(names[k], i)) {
                k++;
            }
            if (k < names.length) {
                b.append(chars.charAt(k));
                // Skips past the entity, so "&amp;lt;" gives "&lt;" and is not decoded twice.
                i += names[k].length() - 1;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    /**
     * Expands an unfold element into its parent: its children are repeated for each value of its
     * variable v (default i) from fr up to below to, with {v} in their attributes and texts replaced
     * by the value. to may be a number, a '*' property or a '$' attribute.
     */
    public static void expandLoop(Object[] loop, Object[] parent, Object[] looper) {
        // With v="n", fr="1" and to="3", the children are copied for n = 1 and 2, with {n}
        // replaced.
        String var = "{" + attr(loop, "v", "i") + "}";
        String to = attr(loop, "to", "0");
        // to may read a property ("*name") or a '$' attribute as they stand during parsing; a
        // missing one gives 0 and no copies.
        if (to.startsWith("*")) {
            Object o = ScriptError.resolveProperty(to.substring(1));
            to = o == null ? "0" : o.toString();
        } else if (to.startsWith("$")) {
            to = attr(ScriptError.attributes, to.substring(1), "0");
        }
        int end = num(to);
        Vector kids = getChildren(loop);
        for (int i = intAttribute(loop, "fr", 0); i < end; i++) {
            for (int k = 0; k < kids.size(); k++) {
                // The copies follow children of the parent parsed before the unfold.
                addChild(parent, copy((Object[]) kids.elementAt(k), var, Integer.toString(i)));
            }
        }
    }

    private static String attr(Hashtable table, String key, String value) {
        Object o = table.get(key);
        return o == null ? value : o.toString();
    }

    private static Object[] copy(Object[] e, String var, String value) {
        // A deep copy: the tag, text, every attribute and every child, each with the variable
        // replaced.
        Object[] c = newTagElement((String) e[TAG]);
        c[TEXT] = replace((String) e[TEXT], var, value);
        if (e[ATTRS] != null) {
            for (Enumeration en = ((Hashtable) e[ATTRS]).keys(); en.hasMoreElements();) {
                String key = (String) en.nextElement();
                setAttribute(c, key, replace(getAttribute(e, key), var, value));
            }
        }
        Vector kids = getChildren(e);
        for (int i = 0; i < kids.size(); i++) {
            addChild(c, copy((Object[]) kids.elementAt(i), var, value));
        }
        return c;
    }

    private static String replace(String s, String var, String value) {
        if (s == null) {
            return null;
        }
        // The search resumes after the inserted value, so a value containing the variable is not
        // replaced again; "{i}-{i}" with 2 gives "2-2".
        for (int i = s.indexOf(var); i >= 0; i = s.indexOf(var, i + value.length())) {
            s = s.substring(0, i) + value + s.substring(i + var.length());
        }
        return s;
    }

    ////////////////////////////// Resources and settings //////////////////////////////

    /** A setting: the JAD's attribute of that name, else the settings file's entry. */
    public static String getProperty(String key, String value) {
        // The JAD attribute comes first and the settings file second.
        String s = midlet == null ? null : midlet.getAppProperty(key);
        if (s == null) {
            s = settings.getProperty(key);
        }
        return s == null ? value : s;
    }

    /** A '*' property, or else a setting. */
    public static Object getResourceObject(String name) {
        if (name.startsWith("*")) {
            // "*Message.0.key" reads that property, without its star.
            return ScriptError.resolveProperty(name.substring(1));
        }
        return getProperty(name, null);
    }

    public static String getResourceText(String name) {
        Object o = getResourceObject(name);
        return o == null ? null : o.toString();
    }

    /** Sets a '*' property and the widgets bound to it, or else a setting. */
    public static void putResource(String name, String value) {
        if (!name.startsWith("*")) {
            // Names without a star go into the settings table.
            settings.put(name, value);
            return;
        }
        // The property is stored without its star, while bindings are kept under the full text,
        // star included, as build binds them.
        ScriptError.setProperty(name.substring(1), value);
        Vector bound = ScriptError.getBindings(name);
        if (bound == null) {
            return;
        }
        // All bound widgets are repainted in one bracket.
        beginRepaint();
        try {
            for (int i = 0; i < bound.size(); i++) {
                setText((Object[]) bound.elementAt(i), value);
            }
        } finally {
            endRepaint();
        }
    }

    /**
     * Reads a resource: data put in the cache, an http URL, or a file of the suite. Missing data
     * is a ScriptError when required, else null.
     */
    public static byte[] readResource(String name, boolean required) {
        // Cached data wins over files and URLs.
        byte[] data = ScriptError.cacheGet(name);
        if (data != null) {
            return data;
        }
        InputStream in = null;
        HttpConnection conn = null;
        HttpSource timeout = null;
        try {
            if (name.indexOf("://") > 0) {
                // http waits at most the "http-timeout" setting, 20000 ms by default; a status
                // other than 200 is a resource error, code 2.
                conn = (HttpConnection) Connector.open(name);
                timeout = new HttpSource(conn);
                timeout.setTiming(Integer.parseInt(getProperty("http-timeout", "20000")), 250);
                TaskScheduler.schedule(timeout);
                if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new ScriptError(2, name + ": " + conn.getResponseCode() + " " + conn.getResponseMessage());
                }
                in = new ProgressInputStream(conn.openInputStream(), conn, new IndexedValue("*update_amount", 0));
            } else {
                in = WidgetLayout.class.getResourceAsStream(normalizePath(name));
            }
            // Suite files are read through the normalized path, so "a.xml" becomes "/a.xml".
            if (in == null) {
                if (required) {
                    throw new ScriptError(2, "resource not found: " + name);
                }
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (ScriptError e) {
            // Errors raised above pass through as they are; any other failure is wrapped when the
            // data is required, and gives null otherwise.
            throw e;
        } catch (Exception e) {
            if (required) {
                throw new ScriptError(2, "cannot read " + name, e);
            }
            return null;
        } finally {
            if (timeout != null) {
                // The timeout task is always cancelled, and the stream and the connection closed.
                TaskScheduler.cancel(timeout);
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            closeConnection(conn);
        }
    }

    public static InputStream openResource(String url) {
        return new ByteArrayInputStream(readResource(url, true));
    }

    public static void closeConnection(HttpConnection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** Resolves "." and ".." segments and doubled slashes of a path or URL. */
    public static String normalizePath(String path) {
        // In a URL, the path starts at the first '/' after "://"; a URL without one is returned
        // unchanged.
        int start = path.indexOf("://");
        start = start < 0 ? 0 : path.indexOf('/', start + 3);
        if (start < 0) {
            return path;
        }
        Vector parts = ScriptError.split(path.substring(start), '/');
        StringBuffer b = new StringBuffer(path.substring(0, start));
        Vector out = new Vector();
        for (int i = 0; i < parts.size(); i++) {
            String p = (String) parts.elementAt(i);
            // ".." drops the previous segment, and is ignored at the top: "/../x" gives "/x".
            if ("..".equals(p)) {
                if (!out.isEmpty()) {
                    out.removeElementAt(out.size() - 1);
                }
            } else if (!".".equals(p)) {
                out.addElement(p);
            }
        }
        for (int i = 0; i < out.size(); i++) {
            b.append('/').append(out.elementAt(i));
        }
        if (path.endsWith("/") && !out.isEmpty()) {
            b.append('/');
        }
        // A path with no segments becomes "/".
        return b.length() == 0 ? "/" : b.toString();
    }

    /** Reads one UTF-8 character at pos[0], moving pos[0] past it. */
    public static int readChar(byte[] data, int[] pos) {
        // Lead bytes 0xE0 and above read as three bytes, and 0xC0 and above as two: C3 A9 gives
        // 0xE9.
        int c = data[pos[0]++] & 0xFF;
        if (c >= 0xE0) {
            c = (c & 0x0F) << 12 | (data[pos[0]++] & 0x3F) << 6;
            return c | (data[pos[0]++] & 0x3F);
        }
        if (c >= 0xC0) {
            return (c & 0x1F) << 6 | (data[pos[0]++] & 0x3F);
        }
        return c;
    }

    /** Data given in a script: base64 when asked, else the text's bytes. */
    public static byte[] decodeData(String data, boolean base64) {
        if (!base64) {
            // Plain data uses the platform's default encoding.
            return data.getBytes();
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // White space, control characters and '=' padding are removed before decoding.
            if (c > ' ' && c != '=') {
                b.append(c);
            }
        }
        return BitStream.decodeBase64(b.toString());
    }

    /** Takes the name=value lines a service message carries into '*' properties. */
    public static void putServiceProperties(String s) {
        Vector lines = ScriptError.split(s, '\n');
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // Splits at the first '='; lines without one, or starting with one, are skipped. "a =
            // 1" sets "*a" to "1", and bound widgets update.
            if (eq > 0) {
                putResource("*" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    ////////////////////////////// Record stores //////////////////////////////

    /** Opens a record store; type 1 is shared with the games, 0 is the portal's own. */
    public static Object[] newHandle(String name, int type) {
        try {
            // The store is created if missing; type 1 is writable by other suites, and any type
            // other than 1 is private.
            return new Object[] { RecordStore.openRecordStore(name, true,
                type == 1 ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, true) };
        } catch (Exception e) {
            throw new ScriptError(4, "cannot open store " + name, e);
        }
    }

    private static RecordStore store(Object[] handle) {
        return (RecordStore) handle[0];
    }

    public static boolean isEmpty(Object[] handle) {
        try {
            return store(handle).getNumRecords() == 0;
        } catch (Exception e) {
            throw new ScriptError(4, "store", e);
        }
    }

    public static byte[] readBank(Object[] handle, int id) {
        try {
            // A record with no data gives an empty array.
            byte[] data = store(handle).getRecord(id);
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            throw new ScriptError(4, "cannot read record " + id, e);
        }
    }

    public static void writeBank(Object[] handle, int id, byte[] data) {
        try {
            store(handle).setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            throw new ScriptError(4, "cannot write record " + id, e);
        }
    }

    /** Adds a record; id is the one it is expected to get. */
    public static void appendBank(Object[] handle, byte[] data, int id) {
        try {
            // The id only appears in the error message.
            store(handle).addRecord(data, 0, data.length);
        } catch (Exception e) {
            throw new ScriptError(4, "cannot add record " + id, e);
        }
    }

    public static void closeFile(Object[] handle) {
        try {
            if (handle != null) {
                // A null handle is skipped, and closing errors are ignored.
                store(handle).closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }
}

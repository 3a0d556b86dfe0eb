package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertTrue;

import com.jalnenix.egeng.PhoneTestSupport;
import com.jalnenix.midlets.Main;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** The portal MIDlet started once per test JVM, and screens given to it as test input. */
final class Portal {
    static Main main;
    private static int screens;

    private Portal() {
    }

    static synchronized void start() throws Exception {
        if (main == null) {
            main = PhoneTestSupport.startMidlet(Main.class);
            await(() -> WidgetLayout.currentForm != null);
        }
    }

    /** Starts the portal MIDlet again, as after it was closed or launched a game. */
    static synchronized void restart() throws Exception {
        main = PhoneTestSupport.startMidlet(Main.class);
        await(() -> WidgetLayout.currentForm != null);
    }

    /** Opens a screen given as markup, as the open verb does, and gives its form. */
    static FormData open(byte[] screen) throws Exception {
        start();
        String url = "/test/screen" + screens++ + ".xml";
        ScriptError.cachePut(url, screen);
        ScriptError.openScreen(url, null);
        idle();
        FormData form = WidgetLayout.currentForm;
        await(() -> form.canvas.isShown()); // MicroEmulator shows a canvas later, on its event thread
        return form;
    }

    /** Waits until the script queue is idle: a key pressed while it runs is dropped, as on a phone. */
    static void idle() throws InterruptedException {
        await(() -> !WidgetLayout.messageThread.queue.isBusy());
    }

    static FormData open(String xml) throws Exception {
        return open(xml.getBytes("UTF-8"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen painted off-screen, as ARGB pixels. */
    static int[] pixels(FormData form) {
        GraphicsContext gc = GraphicsContext.create(form.width, form.height);
        form.paintTo(gc);
        int[] rgb = new int[form.width * form.height];
        gc.getPixels(rgb, 0, form.width, 0, 0, form.width, form.height);
        return rgb;
    }

    /** The markup encoded as WBXML with the portal's dictionary. */
    static byte[] wbxml(String xml) throws Exception {
        Properties dictionary = new Properties();
        dictionary.load(Portal.class.getResourceAsStream("/wbxml.txt"));
        Hashtable<String, Integer> codes = new Hashtable<>();
        for (String key : dictionary.stringPropertyNames()) {
            String name = dictionary.getProperty(key);
            codes.put(key.contains(".attr.") ? name.substring(0, name.length() - 1) + "=" : name,
                Integer.parseInt(key.substring(key.lastIndexOf('.') + 1), 16));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 2, 1, 106, 0 });
        encode(WidgetLayout.parseXml(xml.getBytes("UTF-8"), null), codes, out);
        return out.toByteArray();
    }

    private static void encode(Object[] e, Hashtable<String, Integer> codes, ByteArrayOutputStream out) throws Exception {
        Hashtable attrs = (Hashtable) e[WidgetLayout.ATTRS];
        String text = (String) e[WidgetLayout.TEXT];
        Vector kids = WidgetLayout.getChildren(e);
        boolean content = text != null || !kids.isEmpty();
        out.write(codes.get(WidgetLayout.getTag(e)) | (attrs != null ? 0x80 : 0) | (content ? 0x40 : 0));
        if (attrs != null) {
            for (Enumeration k = attrs.keys(); k.hasMoreElements();) {
                String key = (String) k.nextElement();
                out.write(codes.get(key + "="));
                string((String) attrs.get(key), out);
            }
            out.write(1);
        }
        if (content) {
            if (text != null) {
                string(text, out);
            }
            for (int i = 0; i < kids.size(); i++) {
                encode((Object[]) kids.elementAt(i), codes, out);
            }
            out.write(1);
        }
    }

    private static void string(String s, ByteArrayOutputStream out) throws Exception {
        out.write(3);
        out.write(s.getBytes("UTF-8"));
        out.write(0);
    }
}

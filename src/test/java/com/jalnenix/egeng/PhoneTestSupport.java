package com.jalnenix.egeng;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's default device once per JVM with no window (as its Headless class does), so
 * tests can make lcdui Canvas/Image/Font, use Display and RecordStore (kept in memory), and start a
 * MIDlet as the emulator does. file:///c:/system/ is ${user.home}/.microemulator/filesystem/c:/system.
 */
public final class PhoneTestSupport {
    private static Common common;
    private static final List<MIDlet> destroyed = new Vector<>();
    /** JAD attributes given to the MIDlets in place of the JAD's (none is given by default). */
    public static final Map<String, String> appProperties = new Hashtable<>();
    /** The URLs handed to the phone by MIDlet.platformRequest; the phone answers false. */
    public static final List<String> platformRequests = new Vector<>();

    private PhoneTestSupport() {
    }

    public static synchronized void boot() {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/system").mkdirs();
        common = new Common(new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        List<String> args = new ArrayList<>(List.of("--rms", "memory"));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // as Common, but notifyDestroyed is only recorded (no launcher is started)
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return common.getRecordStoreManager(); }
            public Launcher getLauncher() { return common.getLauncher(); }
            public String getAppProperty(String key) {
                return appProperties.containsKey(key) ? appProperties.get(key) : common.getAppProperty(key);
            }
            public InputStream getResourceAsStream(String name) { return common.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { destroyed.add(context.getMIDlet()); }
            public void destroyMIDletContext(MIDletContext context) { common.destroyMIDletContext(context); }
            public int checkPermission(String permission) { return common.checkPermission(permission); }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return common.platformRequest(url);
            }
        });
    }

    /** Creates and starts the MIDlet the way the emulator's Common does. */
    public static <T extends MIDlet> T startMidlet(Class<T> type) throws Exception {
        boot();
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        try {
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            T midlet = type.getDeclaredConstructor().newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            context.getMIDletAccess().startApp();
            return midlet;
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Waits up to the timeout for the MIDlet to call notifyDestroyed. */
    public static boolean awaitDestroyed(MIDlet midlet, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (destroyed.contains(midlet)) {
                return true;
            }
        }
        return destroyed.contains(midlet);
    }
}

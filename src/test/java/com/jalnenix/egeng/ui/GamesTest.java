/*
 * Tests the games screens against tiny suites installed directly through MidletSuiteManager into
 * ams.dir. It covers listing by launch count, playing (recording the use, ending the portal, and
 * GameStarter starting the game and appending to started.log), uninstalling, and the status and
 * lic verbs backed by the NgService record store. Helpers find a game's index among the
 * Midlet.game.N properties, flatten a screen's label texts depth first, and send key actions only
 * once the script queue is idle. Tests usually call SuiteController.resetSuites after installing
 * and before reading rows.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnenix.egeng.PhoneTestSupport;
import com.jalnenix.egeng.vmlayer.GameStarter;
import com.jalnenix.egeng.vmlayer.MidletSuite;
import com.jalnenix.egeng.vmlayer.MidletSuiteManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.Test;

public class GamesTest {
    private static final File AMS = new File(System.getProperty("ams.dir"));

    /** Installs a tiny suite, with more JAD lines, through the application manager's installer, as a download does. */
    static String install(String what, String attributes) throws Exception {
        // nanoTime makes each suite name unique across tests sharing ams.dir.
        String name = "GamesTest-" + what + "-" + System.nanoTime();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The JAR holds only a manifest; its exact size goes into MIDlet-Jar-Size so the
        // installer's size check passes.
        new JarOutputStream(jar, manifest).close();
        String jad = "MIDlet-Name: " + name + "\nMIDlet-Vendor: Tester\nMIDlet-Version: 1.0\n"
            + "MIDlet-1: Game, , test.GameMidlet\nMIDlet-Jar-Size: " + jar.size() + "\n" + attributes;
        Thread.sleep(2); // the installer names a suite's folder by the millisecond
        MidletSuite suite = MidletSuiteManager.createMidletSuite(jad.getBytes("UTF-8"));
        suite.write(jar.toByteArray(), 0, jar.size());
        assertEquals(MidletSuite.OTA_SUCCESS, suite.install(true));
        return name;
    }

    /** The number of the game in the Midlet.game.N properties, or null. */
    static String row(String name) {
        // Returns the index as text so callers can build an action name such as g3 or set $n; null
        // when no row carries the name.
        int count = Integer.parseInt((String) ScriptError.resolveProperty("Midlet.count"));
        for (int i = 0; i < count; i++) {
            if (name.equals(ScriptError.resolveProperty("Midlet.game." + i + ".name"))) {
                return Integer.toString(i);
            }
        }
        return null;
    }

    /** The texts of the screen's labels, one a line, in their order. */
    private static String texts(Object[] e) {
        // Leaves, those with no children, give their own text; other elements give their
        // children's texts in order.
        Vector kids = WidgetLayout.getChildren(e);
        if (kids == null || kids.isEmpty()) {
            return WidgetLayout.getText(e) + "\n";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kids.size(); i++) {
            b.append(texts((Object[]) kids.elementAt(i)));
        }
        return b.toString();
    }

    /** A key's action, given when the script queue is idle: a busy queue drops it. */
    private static void notice(FormData form, String action) throws Exception {
        Portal.idle();
        form.reportNotice(action);
    }

    private static FormData games() throws Exception {
        Portal.start();
        ScriptError.openScreen("/games.xml", null);
        return WidgetLayout.currentForm;
    }

    /** Opens a game's screen from the games screen, as FIRE on its row does. */
    private static FormData game(String name) throws Exception {
        FormData list = games();
        // The row's action is g followed by its index, e.g. g2 for the third game.
        notice(list, "g" + row(name));
        Portal.await(() -> WidgetLayout.currentForm != list && WidgetLayout.currentForm != null);
        FormData game = WidgetLayout.currentForm;
        // A game screen's first three labels are the suite's name, vendor and version from its
        // JAD.
        assertTrue(texts(game.root).startsWith(name + "\nTester\n1.0\n"));
        return game;
    }

    private static boolean installed(String name) throws Exception {
        for (File dir : new File(AMS, "suites").listFiles()) {
            File jad = new File(dir, "app.jad");
            // Matching the name followed by a newline keeps the MIDlet-Name value whole, so a
            // longer name starting the same way does not count.
            if (jad.isFile() && new String(Files.readAllBytes(jad.toPath()), "UTF-8").contains(name + "\n")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsTheGamesMostLaunchedFirst() throws Exception {
        String older = install("older", "");
        String newer = install("newer", "");
        SuiteController.resetSuites();
        // launched once, the newer game goes before the older one, which is listed first unsorted
        FormData form = Portal.open("<s><t/><c n=\"go\" t=\"launch\" p1=\"*Midlet.game.{n}.suite\"/></s>");
        form.setVariable("$n", row(newer));
        form.runAction("go");
        // Launching a game destroys the portal MIDlet; the test allows up to 5000 ms for that.
        assertTrue(PhoneTestSupport.awaitDestroyed(Portal.main, 5000));
        Portal.restart();
        String list = texts(games().root);
        assertTrue(list.indexOf(older) > 0);
        assertTrue(list.indexOf(newer) > 0);
        // With one launch against none, the newer game must come first even though the unsorted
        // list shows the older one first.
        assertTrue(list.indexOf(newer) < list.indexOf(older));
    }

    @Test
    public void playRecordsTheUseEndsThePortalAndGameStarterStartsTheGame() throws Exception {
        String name = install("play", "");
        SuiteController.resetSuites();
        FormData game = game(name);
        File log = new File(AMS, "started.log");
        // Only the bytes appended after this length belong to this launch, so the substring below
        // isolates one line.
        long before = log.length();
        notice(game, "soft1");
        assertTrue(PhoneTestSupport.awaitDestroyed(Portal.main, 5000));
        try {
            assertEquals(1, SuiteController.getSuiteUsage(MidletSuite.NAME, name, MidletSuite.VENDOR, "Tester"));
            PhoneTestSupport.startMidlet(GameStarter.class);
            Portal.await(() -> log.length() > before);
            String started = new String(Files.readAllBytes(log.toPath()), "UTF-8").substring((int) before);
            // The started line is the suite name, vendor and MIDlet class, separated by tabs.
            assertEquals(name + "\tTester\ttest.GameMidlet\n", started);
        } finally {
            // Restarting in finally leaves a running portal for later tests even when an assertion
            // fails.
            Portal.restart();
        }
    }

    @Test
    public void uninstallRemovesTheGameFromTheFolderAndTheList() throws Exception {
        String name = install("gone", "");
        SuiteController.resetSuites();
        FormData game = game(name);
        notice(game, "uninstall");
        Portal.await(() -> WidgetLayout.currentForm != game && WidgetLayout.currentForm != null);
        assertFalse(installed(name));
        assertEquals(null, row(name));
        assertFalse(texts(WidgetLayout.currentForm.root).contains(name));
        // An empty uninstall_message signals that removing the suite succeeded.
        assertEquals("", ScriptError.resolveProperty("uninstall_message"));
    }

    /**
     * Sets $g and runs the status action, which writes its result to game_status.
     */
    private static String status(FormData form, String game) {
        form.setVariable("$g", game);
        form.runAction("status");
        return (String) ScriptError.resolveProperty("game_status");
    }

    @Test
    public void statusIsUnknownUntilTheUserIdThenDemoForTheFirstGameAskedUntilTheServiceLicenses() throws Exception {
        Portal.start();
        // Closed first, since MIDP refuses to delete a record store that is still open.
        PurchaseStore.closeStores();
        try {
            RecordStore.deleteRecordStore("NgService"); // no user id, no licences
        } catch (RecordStoreNotFoundException none) {
        }
        FormData form = Portal.open("<s><t/><c n=\"status\" t=\"status\" p1=\"$g\" r=\"*game_status\"/>"
            + "<c n=\"full\" t=\"lic\" p1=\"$g\" p2=\"full\"/>"
            + "<c n=\"ended\" t=\"lic\" p1=\"$g\" p2=\"subscribed\" p3=\"01-01-2001\"/>"
            + "<c n=\"until\" t=\"lic\" p1=\"$g\" p2=\"subscribed\" p3=\"31-12-2099\"/></s>");
        // With no user id stored, every game is unknown.
        assertEquals("unknown", status(form, "4101"));
        PurchaseStore.queueIntRecord(12, 7007); // the user id, as the service's push message gives it
        // Once a user id exists, the first game asked about becomes the demo; 4101 stays demo even
        // after 4102 gets a full licence.
        assertEquals("demo", status(form, "4101"));
        assertEquals("unknown", status(form, "4102")); // the record holds another game only
        form.runAction("full");
        assertEquals("full", status(form, "4102"));
        assertEquals("demo", status(form, "4101"));
        form.setVariable("$g", "4103");
        form.runAction("ended");
        // A subscription ending 01-01-2001 reads as expired, while one ending 31-12-2099 reads as
        // subscribed.
        assertEquals("expired", status(form, "4103"));
        form.setVariable("$g", "4104");
        form.runAction("until");
        assertEquals("subscribed", status(form, "4104"));
    }
}

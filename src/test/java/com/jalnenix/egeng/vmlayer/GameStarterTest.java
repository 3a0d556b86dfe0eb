/*
 * Checks the GameStarter MIDlet in two cases. With no pending invocation file it destroys itself.
 * After an installed suite's MIDlet is launched, it starts that game, as the line written to
 * started.log in the ams.dir directory shows, and keeps running.
 */
package com.jalnenix.egeng.vmlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnenix.egeng.PhoneTestSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Test;

public class GameStarterTest {
    private static final File STARTED = new File(System.getProperty("ams.dir"), "started.log");

    @Test
    public void endsItselfWithoutPendingInvocation() throws Exception {
        // Removing the pending file named after GameStarter's class leaves it nothing to start.
        new File(System.getProperty("content.dir"), "pending/" + GameStarter.class.getName()).delete();
        GameStarter starter = PhoneTestSupport.startMidlet(GameStarter.class);
        assertTrue(PhoneTestSupport.awaitDestroyed(starter, 5000));
    }

    @Test
    public void startsTheInvokedGame() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // An empty jar holding only a manifest; MIDlet-Jar-Size is set to its real byte count.
        new JarOutputStream(jar, manifest).close();
        String jad = "MIDlet-Name: Game\nMIDlet-Vendor: Tester\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Game, , test.GameMidlet\nMIDlet-Jar-Size: " + jar.size() + "\n";
        MidletSuite suite = MidletSuiteManager.createMidletSuite(jad.getBytes("UTF-8"));
        suite.write(jar.toByteArray(), 0, jar.size());
        assertEquals(MidletSuite.OTA_SUCCESS, suite.install(true));
        for (MidletSuite s : MidletSuiteManager.getMidletSuiteList()) {
            if ("Game".equals(s.getAppProperty(MidletSuite.NAME))) {
                // Launching MIDlet 1 of the Game suite is what the starter picks up below.
                s.launchMidlet(1);
            }
        }
        STARTED.delete();
        GameStarter starter = PhoneTestSupport.startMidlet(GameStarter.class);
        // Polls every 20 ms for up to 250 tries, about five seconds.
        for (int i = 0; i < 250 && !STARTED.exists(); i++) {
            Thread.sleep(20);
        }
        assertEquals("Game\tTester\ttest.GameMidlet\n", new String(Files.readAllBytes(STARTED.toPath()), "UTF-8"));
        assertTrue(starter.isRunning());
        // The starter must still not be destroyed after 300 ms.
        assertFalse(PhoneTestSupport.awaitDestroyed(starter, 300));
    }
}

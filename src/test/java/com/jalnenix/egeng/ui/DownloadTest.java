/*
 * Tests the portal's over-the-air download against a loopback HTTP server that serves a JAD, an
 * uncompressed JAR and a teaser text and image, and that records install-notify requests. Each
 * test builds a Catalog, opens the download screen and presses key -6, then waits on the screen
 * stack for /progress.xml or /done.xml. It then checks download_message, the done page's label,
 * the notify POST body, the suite folders under ams.dir and the Midlet.game.N rows. When stalling,
 * the JAR handler sends half the JAR and waits on a latch, so tests can see mid-download progress
 * or cancel before the rest arrives.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class DownloadTest {
    /** A game's JAD and JAR and its install-notify URL, served on the loopback address. */
    private static final class Catalog implements AutoCloseable {
        /**
         * nanoTime keeps each catalog's suite name apart from earlier installs in the shared
         * ams.dir, and installed and listed both match on it.
         */
        final String name = "DlGame" + System.nanoTime();
        final HttpServer server;
        final byte[] jar;
        /**
         * Holds a stalled JAR handler between its two halves; a test counts it down to let the
         * download finish, and close counts it down too.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Maps request method to request body for each install-notify call; a later call with the
         * same method replaces the earlier entry.
         */
        final ConcurrentHashMap<String, String> notified = new ConcurrentHashMap<>();

        /**
         * sizeError is added to the real JAR length in MIDlet-Jar-Size, so 0 gives a matching JAD
         * and 1 a size mismatch; stall makes the JAR handler wait up to 10 seconds between halves
         * instead of 0.
         */
        Catalog(int sizeError, boolean stall) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            // Level 0 means no compression, so 40000 random bytes from the fixed seed 6 keep the
            // JAR a little over 40000 bytes on every run.
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("data.bin"));
            byte[] data = new byte[40000];
            new Random(6).nextBytes(data);
            zip.write(data);
            zip.close();
            jar = bytes.toByteArray();
            // Port 0 lets the system pick a free port, which url reads back from the server, so
            // the JAD and teaser built below can only name their URLs after this line.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // MIDlet-Jar-URL is the relative game.jar, which the context below serves on the same
            // server as game.jad; the notify and teaser URLs are absolute.
            byte[] jad = ("MIDlet-Name: " + name + "\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: " + name + ",,game.Main\nMIDlet-Jar-URL: game.jar\n"
                + "MIDlet-Jar-Size: " + (jar.length + sizeError) + "\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nMIDlet-Install-Notify: " + url("/notify") + "\n"
                + "EGE-Teaser-URL: " + url("/teaser.txt") + "\n").getBytes("UTF-8");
            // The teaser's text and its PNG, whose 20-pixel width, are what the progress test
            // checks on the progress page.
            byte[] teaser = ("Teaser-Resource-Type=image/png\nTeaser-Resource-URL=" + url("/teaser.png")
                + "\nTeaser-Top-Text=Coming up: " + name + "\n").getBytes("UTF-8");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
            serve("/teaser.txt", teaser);
            serve("/teaser.png", png.toByteArray());
            serve("/game.jad", jad);
            // Content-Length announces the whole JAR, but only the first half is written and
            // flushed before the wait, so the client sees a partial body; the second write takes
            // jar.length - jar.length / 2 so odd lengths are sent whole, e.g. 40001 bytes as 20000
            // then 20001.
            server.createContext("/game.jar", x -> {
                x.sendResponseHeaders(200, jar.length);
                x.getResponseBody().write(jar, 0, jar.length / 2);
                x.getResponseBody().flush();
                try {
                    // Without stall the wait is 0 seconds and returns at once; an interruption
                    // also falls through and sends the remaining bytes.
                    release.await(stall ? 10 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // send the rest
                }
                x.getResponseBody().write(jar, jar.length / 2, jar.length - jar.length / 2);
                x.close();
            });
            server.createContext("/notify", x -> {
                notified.put(x.getRequestMethod(), new String(x.getRequestBody().readAllBytes(), "UTF-8"));
                // A length of -1 sends the 200 with no response body.
                x.sendResponseHeaders(200, -1);
                x.close();
            });
            server.start();
        }

        void serve(String path, byte[] body) {
            server.createContext(path, x -> {
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
            });
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public void close() {
            // Counting down before stopping lets a handler stalled in await write its second half
            // and return rather than hold on for up to 10 seconds.
            release.countDown();
            server.stop(0);
        }

        /**
         * True if any suite folder's app.jad contains this catalog's name; listFiles gives null
         * when the suites folder is absent, which the loop guard treats as nothing installed.
         */
        boolean installed() throws Exception {
            File[] suites = new File(System.getProperty("ams.dir"), "suites").listFiles();
            for (int i = 0; suites != null && i < suites.length; i++) {
                File jad = new File(suites[i], "app.jad");
                if (jad.isFile() && new String(Files.readAllBytes(jad.toPath()), "UTF-8").contains(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts the Midlet.game.N rows named after this catalog, so 1 after two downloads shows
         * no duplicate row and 0 after a cancel shows no row at all.
         */
        int listed() {
            int count = Integer.parseInt((String) ScriptError.resolveProperty("Midlet.count"));
            int rows = 0;
            for (int i = 0; i < count; i++) {
                if (name.equals(ScriptError.resolveProperty("Midlet.game." + i + ".name"))) {
                    rows++;
                }
            }
            return rows;
        }
    }

    /**
     * The URL is element 1 of the newest entry on the screen stack; the read holds the stack's
     * monitor, like other code synchronizing on it.
     */
    private static String top() {
        synchronized (WidgetLayout.screens) {
            return (String) ((Object[]) WidgetLayout.screens.lastElement())[1];
        }
    }

    /**
     * Turns a progress_percent such as "50%" into 50; a value without a trailing percent sign,
     * including a null that valueOf makes "null", gives -1.
     */
    private static int percent() {
        String p = String.valueOf(ScriptError.resolveProperty("progress_percent"));
        return p.endsWith("%") ? Integer.parseInt(p.substring(0, p.length() - 1)) : -1;
    }

    /** Opens the portal's download screen for the JAD and presses OK, as a user does. */
    private static void download(String jadUrl) throws Exception {
        Portal.open("<s><t>Catalog</t></s>"); // the screen under the download's pages
        ScriptError.setProperty("catalog", jadUrl);
        ScriptError.openScreen("/download.xml", null);
        FormData form = WidgetLayout.currentForm;
        // The key press is sent only once the script queue is idle, as a busy queue drops it.
        Portal.idle();
        ((PartialRepaintCanvas) form.canvas).keyPressed(-6);
    }

    /**
     * Waits for the done page to be on top with its form built, then checks that the property and
     * the second label of the page's first child both carry the same status text.
     */
    private static void awaitDone(String message) throws Exception {
        Portal.await(() -> "/done.xml".equals(top()) && WidgetLayout.currentForm != null);
        assertEquals(message, ScriptError.resolveProperty("download_message"));
        FormData done = WidgetLayout.currentForm;
        assertEquals(message, WidgetLayout.getText(WidgetLayout.getChild(WidgetLayout.getChild(done.root, 0), 1)));
    }

    @Test
    public void aGameIsDownloadedWithRisingProgressInstalledAndReported() throws Exception {
        try (Catalog catalog = new Catalog(0, true)) {
            download(catalog.url("/game.jad"));
            // the server holds back the second half of the JAR: (2% + 50%) / 102%
            Portal.await(() -> "/progress.xml".equals(top()) && percent() == 50);
            Object[] page = WidgetLayout.getChild(WidgetLayout.currentForm.root, 0);
            // The fifth child of the page is its percent label, which may repaint after the
            // property changes, hence a second wait.
            Portal.await(() -> "50%".equals(WidgetLayout.getText(WidgetLayout.getChild(page, 4))));
            assertEquals("Coming up: " + catalog.name, WidgetLayout.getText(WidgetLayout.getChild(page, 1)));
            // 20 is the width of the teaser PNG built in Catalog.
            assertEquals(20, WidgetLayout.getWidth2(WidgetLayout.getChild(page, 2)));
            // Lets the JAR handler send the second half so the download can complete.
            catalog.release.countDown();
            awaitDone("900 Success");
            assertEquals(100, percent());
            assertTrue(catalog.installed());
            assertEquals(1, catalog.listed());
            // The notify request is sent asynchronously, so the test waits for it before reading
            // its body.
            Portal.await(() -> catalog.notified.containsKey("POST"));
            assertEquals("900 Success", catalog.notified.get("POST"));
            Portal.idle();
            ((PartialRepaintCanvas) WidgetLayout.currentForm.canvas).keyPressed(-7);
            Portal.await(() -> top().startsWith("/test/") && NotifyController.downloader == null);
        }
    }

    @Test
    public void aGameDownloadedAgainIsListedOnce() throws Exception {
        // Without stall the whole JAR is sent at once, so each download runs straight to the done
        // page.
        try (Catalog catalog = new Catalog(0, false)) {
            download(catalog.url("/game.jad"));
            awaitDone("900 Success");
            download(catalog.url("/game.jad"));
            awaitDone("900 Success");
            // Installing the same suite twice still leaves exactly one row for it.
            assertEquals(1, catalog.listed());
        }
    }

    @Test
    public void aJarOfAnotherSizeThanTheJadSaysIsNotInstalled() throws Exception {
        // The JAD claims one byte more than the JAR holds, which must end with status 904 and no
        // suite folder.
        try (Catalog catalog = new Catalog(1, false)) {
            download(catalog.url("/game.jad"));
            awaitDone("904 JAR Size Mismatch");
            Portal.await(() -> catalog.notified.containsKey("POST"));
            assertEquals("904 JAR Size Mismatch", catalog.notified.get("POST"));
            assertFalse(catalog.installed());
        }
    }

    @Test
    public void anUnreachableJadEndsOnTheDonePageWithItsError() throws Exception {
        // Binding and then closing a socket yields a port with nothing listening, so the JAD
        // request is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        download("http://127.0.0.1:" + closed.getLocalPort() + "/game.jad");
        awaitDone("906 Invalid Descriptor");
    }

    @Test
    public void cancelDuringTheDownloadInstallsNothing() throws Exception {
        try (Catalog catalog = new Catalog(0, true)) {
            download(catalog.url("/game.jad"));
            // Progress above 2 means JAR bytes have started to arrive while the handler is
            // stalled, so the cancel falls mid-download.
            Portal.await(() -> "/progress.xml".equals(top()) && percent() > 2);
            Portal.idle();
            ((PartialRepaintCanvas) WidgetLayout.currentForm.canvas).keyPressed(-7);
            Portal.await(() -> NotifyController.downloader == null);
            // Releases the stalled handler after the cancel so it finishes instead of waiting out
            // its 10 seconds.
            catalog.release.countDown();
            awaitDone("902 User Cancelled");
            Portal.await(() -> catalog.notified.containsKey("POST"));
            assertEquals("902 User Cancelled", catalog.notified.get("POST"));
            assertFalse(catalog.installed());
            assertEquals(0, catalog.listed());
        }
    }
}

/*
 * Checks the portal's message inbox end to end. Messages are built bit by bit in Sms and dropped
 * into the directory named by the sms.dir property through deliver, then read back through
 * ScriptError.resolveProperty under Message.count and Message.<index>.<field>. Messages are taken
 * in asynchronously, so most tests wait until a fresh, uniquely named sender is listed before
 * checking anything. Restart tests destroy the MIDlet, clear the cached inbox with forgetInbox and
 * start again, so what they assert afterwards must come from the record store.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class MessagesTest {
    /**
     * Counter shared by every delivery in the JVM; it keeps file names apart when two messages are
     * written in the same millisecond.
     */
    private static int sent;

    /** A binary message: a 16-bit header, records (8-bit type, 11-bit length in bits, payload), 0xFF, checksum. */
    private static final class Sms {
        /**
         * One character per bit, most significant bit first; the header is already in it once the
         * constructor returns.
         */
        private final StringBuilder bits = new StringBuilder();

        Sms() {
            add(1, 16);
        }

        /**
         * Appends only the low n bits of value, so a length needing more than 11 bits loses its
         * high bits; returns this so calls chain.
         */
        private Sms add(long value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                bits.append((value >> i & 1) != 0 ? '1' : '0');
            }
            return this;
        }

        /**
         * The length field counts bits, not bytes: for "ab" it writes 8 type bits, the value 16 in
         * 11 bits, then 16 payload bits.
         */
        Sms text(int type, String s) throws Exception {
            byte[] b = s.getBytes("UTF-8");
            add(type, 8).add(b.length * 8, 11);
            for (byte x : b) {
                add(x, 8);
            }
            return this;
        }

        /**
         * Here n is both the length field and the payload width, so number(0x1D, 0, 16) writes 8 +
         * 11 + 16 bits.
         */
        Sms number(int type, long value, int n) {
            return add(type, 8).add(n, 11).add(value, n);
        }

        /**
         * Appends the end marker, pads with zero bits to a byte boundary and adds one byte for the
         * checksum. With the header and one "ab" record, 16 + 35 + 8 = 59 bits pad to 64, giving
         * eight data bytes plus the checksum byte. The checksum is the sum of the data bytes plus
         * checksumError, cut to eight bits, so passing 1 makes it off by one.
         */
        byte[] bytes(int checksumError) {
            add(0xFF, 8);
            while (bits.length() % 8 != 0) {
                bits.append('0');
            }
            byte[] out = new byte[bits.length() / 8 + 1];
            int sum = checksumError;
            for (int i = 0; i < out.length - 1; i++) {
                out[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
                // out[i] is a signed byte, so bytes of 0x80 and above add negative values; the
                // cast below keeps only the low eight bits of the sum.
                sum += out[i];
            }
            out[out.length - 1] = (byte) sum;
            return out;
        }
    }

    private static File dir(String sub) {
        return new File(System.getProperty("sms.dir"), sub);
    }

    /** Puts the message in the stand-in's inbox as the README says: written as .x, then renamed. */
    private static void deliver(byte[] message) throws Exception {
        Portal.start();
        dir("inbox").mkdirs();
        File tmp = new File(dir("inbox"), ".x");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(message);
        }
        // Thirteen digits of milliseconds, then five of the counter, so names sort in delivery
        // order: millis 42 and counter 3 give 000000000004200003.
        String name = String.format("%013d%05d", System.currentTimeMillis(), sent++);
        assertTrue(tmp.renameTo(new File(dir("inbox"), name)));
    }

    /**
     * A nanoTime-based sender makes the message findable among older ones left by other tests; the
     * method returns only once that sender is listed.
     */
    private static String newSender(String subject, String body) throws Exception {
        String sender = "s" + System.nanoTime();
        deliver(new Sms().text(0x8E, sender).text(0x07, subject + ":" + body).bytes(0));
        Portal.await(() -> {
            synchronized (ScriptError.class) { // not while refreshMessages lists the inbox anew
                return find(sender) >= 0;
            }
        });
        return sender;
    }

    private static Object message(int i, String field) {
        return ScriptError.resolveProperty("Message." + i + "." + field);
    }

    private static int count() {
        Object n = ScriptError.resolveProperty("Message.count");
        // Gives -1 when no Message.count property exists yet.
        return n == null ? -1 : Integer.parseInt((String) n);
    }

    private static int find(String sender) {
        // Scans from the last index down, so with duplicates the highest index wins; -1 means no
        // match.
        for (int i = count() - 1; i >= 0; i--) {
            if (sender.equals(message(i, "sender"))) {
                return i;
            }
        }
        return -1;
    }

    /** As in a new VM: the inbox is read again from the record store. */
    private static void forgetInbox() throws Exception {
        // The field is static, which is why set takes null as its object.
        Field inbox = PurchaseStore.class.getDeclaredField("inbox");
        inbox.setAccessible(true);
        inbox.set(null, null);
    }

    @Test
    public void aMessageInTheInboxShowsAsNew() throws Exception {
        String sender = newSender("Hello", "a new game is out");
        int i = find(sender);
        assertEquals("Hello", message(i, "subject"));
        assertEquals("a new game is out", message(i, "body"));
        assertEquals("true", message(i, "new"));
    }

    @Test
    public void aWrongChecksumChangesNothing() throws Exception {
        Portal.start();
        String bad = "bad" + System.nanoTime();
        int before = count();
        // The checksum is one too high; the good message delivered next gives the test something
        // to wait for before checking that the bad one left no trace.
        deliver(new Sms().text(0x8E, bad).text(0x07, "x:y").text(0x90, bad + "=1").bytes(1));
        newSender("after", "the bad one");
        assertEquals(-1, find(bad));
        // The inbox holds at most ten messages, so only the good one adds to the count: 3 before
        // gives 4, while 10 before stays 10.
        assertEquals(Math.min(10, before + 1), count());
        // No property named by the bad id exists, so none of that message's records took effect.
        assertEquals(null, ScriptError.resolveProperty(bad));
    }

    @Test
    public void readAndDeleteHoldAfterRestart() throws Exception {
        String read = newSender("Read", "me");
        String gone = newSender("Delete", "me");
        ScriptError.openScreen("/inbox.xml", null);
        // Messages are addressed as m plus their index; the assertions below show that the first
        // pair of actions marks one message read and the second pair removes the other.
        WidgetLayout.currentForm.runAction("m" + find(read));
        WidgetLayout.currentForm.runAction("soft2");
        WidgetLayout.currentForm.runAction("m" + find(gone));
        WidgetLayout.currentForm.runAction("soft1");
        assertEquals("false", message(find(read), "new"));
        assertEquals(-1, find(gone));

        // Destroying the MIDlet and clearing the cached inbox before restarting makes the checks
        // below read the record store.
        Portal.main.destroyApp(true);
        forgetInbox();
        Portal.restart();
        assertTrue(find(read) >= 0);
        assertEquals("false", message(find(read), "new"));
        assertEquals(-1, find(gone));
    }

    @Test
    public void aKeptMessageOutlivesTenNewerOnesAndAnUnkeptOneIsTheFirstDropped() throws Exception {
        Portal.start();
        // Fills the inbox to its ten-message limit, so the next delivery has to drop one.
        while (count() < 10) {
            newSender("fill", "up");
        }
        // Newest messages sit at index 0, so index 9 is the oldest and index 8 the next oldest.
        String kept = (String) message(9, "sender");
        String unkept = (String) message(8, "sender");
        ScriptError.openScreen("/inbox.xml", null);
        // Held in a local because the actions below run on whatever WidgetLayout.currentForm is,
        // and m8 must run on the inbox again.
        FormData inbox = WidgetLayout.currentForm;
        inbox.runAction("m9");
        WidgetLayout.currentForm.runAction("keep");
        inbox.runAction("m8");
        WidgetLayout.currentForm.runAction("keep");
        WidgetLayout.currentForm.runAction("unkeep");
        assertEquals("false", message(8, "save"));
        // With the oldest message kept, the eleventh message drops the oldest unkept one, the one
        // that was at index 8.
        newSender("eleventh", "message");
        assertEquals(-1, find(unkept));
        // Nine more make ten messages newer than the kept one, yet after the restart it still sits
        // at index 9.
        for (int i = 0; i < 9; i++) {
            newSender("newer", "message");
        }
        Portal.main.destroyApp(true);
        forgetInbox();
        Portal.restart();
        assertEquals(9, find(kept));
        assertEquals("true", message(9, "save"));
    }

    @Test
    public void aLicenceEventMakesTheGameFull() throws Exception {
        Portal.start();
        int user;
        try {
            // Falls back to user 7001 when value 12 can't be read.
            user = PurchaseStore.getIntValue(12);
        } catch (RuntimeException unknown) {
            user = 7001;
        }
        // "4" followed by up to four digits, at most 49999, which fits the 16-bit record.
        String game = "4" + (System.nanoTime() % 10000);
        String name = GamesTest.install("licensed", "EGE-GameID: " + game + "\n");
        SuiteController.resetSuites();
        String row = GamesTest.row(name);
        // The game must not be full yet, or the waits below would prove nothing.
        assertTrue(!"full".equals(ScriptError.resolveProperty("Midlet.game." + row + ".status")));
        // a licence of game 0 is a free slot that the next one takes
        deliver(new Sms().number(0x0A, user, 32).number(0x1D, 0, 16).number(0x1D, Integer.parseInt(game), 16).bytes(0));
        Portal.await(() -> "full".equals(PurchaseStore.getStatusForGame(game)));
        Portal.await(() -> "full".equals(ScriptError.resolveProperty("Midlet.game." + row + ".status")));
    }

    @Test
    public void messageIdsStayRecordTagsBelowTheEndMarker() throws Exception {
        String last = null;
        for (int i = 0; i < 255; i++) {
            last = "id" + System.nanoTime();
            deliver(new Sms().text(0x8E, last).text(0x07, "many:messages").bytes(0));
            // Waits at i = 24, 49, …, 249 and at 254, each time until the newest id so far is at
            // index 0.
            if (i % 25 == 24 || i == 254) {
                String newest = last;
                Portal.await(() -> find(newest) == 0);
            }
        }
        // Closing the stores and forgetting the inbox makes refreshMessages rebuild it from the
        // record store after all 255 messages.
        PurchaseStore.closeStores();
        forgetInbox();
        ScriptError.refreshMessages();
        assertEquals(10, count());
        assertEquals(last, message(0, "sender"));
    }

    @Test
    public void senderSlotsTakeTheirOwnPlaces() throws Exception {
        String two = "+4670" + System.nanoTime() % 1000;
        // Two groups of three records; the assertions show that the group whose first record holds
        // 0 lands in record value 1 and the other in record value 2.
        deliver(new Sms().number(0x0D, 0, 8).number(0x0E, 11, 32).text(0x03, "15550111")
            .number(0x0D, 1, 8).number(0x0E, 22, 32).text(0x03, two).bytes(0));
        // The later message gives the test something to wait for before reading the record values.
        newSender("after", "the slots");
        assertEquals(two, PurchaseStore.getRecordValue(2));
        assertEquals("15550111", PurchaseStore.getRecordValue(1));
    }

    @Test
    public void tellAFriendPutsTheNumberAndTextInTheOutbox() throws Exception {
        Portal.start();
        dir("outbox").mkdirs();
        // Names already in the outbox are remembered, so exactly one new file must appear, holding
        // the number, a newline and the text.
        Set<String> before = new HashSet<>(Arrays.asList(dir("outbox").list()));
        ScriptError.openScreen("/start.xml", null);
        WidgetLayout.currentForm.runAction("tell");
        assertEquals("", ScriptError.resolveProperty("sms_result"));
        File[] files = dir("outbox").listFiles(f -> !before.contains(f.getName()));
        assertEquals(1, files.length);
        assertEquals("+15550100\nGames on my phone: try the portal", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
    }
}

/*
 * Tests the media verbs against a fake Java Sound card, plus the url verb and startup through the
 * EGE-Command-Line property. Card offers one mixer whose proxy supports only Clip lines; each
 * getLine makes a Sound, whose Clip proxy records the bytes opened and tracks open and running,
 * and which registers itself in Card.clips so tests read the newest through last. none gives
 * false, zero, an empty array or null for any method neither proxy handles.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnenix.egeng.PhoneTestSupport;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.Test;

public class MediaTest {
    /**
     * The sound card of the test JVM (found by Java Sound through META-INF/services), so that
     * MicroEmulator's player gets a line: its clips keep the sound they are given and run from start
     * until stop (its setLoopCount's loop is left out).
     */
    public static class Card extends MixerProvider {
        /**
         * Every Sound created, oldest first; last() takes the newest and fails when none exists.
         */
        static final List<Sound> clips = new Vector<>();
        private static final Mixer.Info INFO = new Mixer.Info("test card", "", "", "") { };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] { INFO };
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(Card.class.getClassLoader(), new Class[] { Mixer.class }, (p, m, a) -> {
                switch (m.getName()) {
                // Only Clip lines are reported as supported.
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
                case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                case "getMixerInfo": return INFO;
                // Each getLine call makes a new Sound, so successive players get distinct clips.
                case "getLine": return new Sound().clip;
                default: return none(m);
                }
            });
        }

        static Sound last() {
            return clips.get(clips.size() - 1);
        }
    }

    static final class Sound {
        final List<LineListener> listeners = new Vector<>();
        byte[] played;
        volatile boolean open, running;
        final Clip clip = (Clip) Proxy.newProxyInstance(Card.class.getClassLoader(), new Class[] { Clip.class }, (p, m, a) -> {
            switch (m.getName()) {
            // The whole stream is read on open, so played's length is the byte count the line was
            // given.
            case "open": played = ((AudioInputStream) a[0]).readAllBytes(); open = true; return null;
            case "start": running = true; return null;
            case "stop":
                running = false;
                // Listeners are copied to an array before notifying, so one may add or remove
                // listeners during the STOP event.
                for (LineListener l : listeners.toArray(new LineListener[0])) {
                    l.update(new LineEvent((Line) p, LineEvent.Type.STOP, 0));
                }
                return null;
            case "close": open = running = false; return null;
            case "addLineListener": listeners.add((LineListener) a[0]); return null;
            case "isOpen": return open;
            case "isRunning": case "isActive": return running;
            // Identity-based hashCode and equals let the proxy be stored in collections and
            // compared with itself.
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            default: return none(m);
            }
        });

        Sound() {
            Card.clips.add(this);
        }
    }

    /**
     * Void methods fall through to null, as do object return types other than arrays.
     */
    static Object none(Method m) {
        Class<?> t = m.getReturnType();
        return t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t == float.class ? 0f
            : t.isArray() ? Array.newInstance(t.getComponentType(), 0) : null;
    }

    private static FormData sounds() throws Exception {
        Portal.start();
        ScriptError.openScreen("/sounds.xml", null);
        return WidgetLayout.currentForm;
    }

    @Test
    public void aWavGivenAsDataPlaysAndStops() throws Exception {
        FormData form = sounds();
        form.setVariable("*media_result", "?");
        // media_result is preset to "?" so the empty string afterwards shows the tone action wrote
        // it.
        form.runAction("tone");
        assertEquals("", ScriptError.resolveProperty("media_result"));
        Sound tone = Card.last();
        assertTrue(tone.running);
        // 400 samples of 8 bits, given to the line as 16 bits
        assertEquals(800, tone.played.length);
        // data whose length is no multiple of four characters decodes to its bytes alone
        assertEquals(2, BitStream.decodeBase64("QUI").length);
        form.runAction("stop");
        assertFalse(tone.running || tone.open);
    }

    @Test
    public void aClipFromAResourcePlaysAndASecondStartStopsTheFirst() throws Exception {
        FormData form = sounds();
        form.runAction("clip");
        Sound first = Card.last();
        assertTrue(first.running);
        // Starting a second clip stops and closes the first one.
        form.runAction("clip");
        Sound second = Card.last();
        assertTrue(second != first && second.running);
        assertFalse(first.running || first.open);
        assertEquals("", ScriptError.resolveProperty("media_result"));
        form.runAction("stop");
        assertFalse(second.running || second.open);
    }

    @Test
    public void theUrlVerbHandsTheUrlToThePhone() throws Exception {
        FormData form = Portal.open("<s><t/><c n=\"go\" t=\"url\" p1=\"http://localhost/help/media\" r=\"*url_result\"/></s>");
        form.runAction("go");
        // The phone's platform request records the URL, and an empty url_result shows success.
        assertTrue(PhoneTestSupport.platformRequests.contains("http://localhost/help/media"));
        assertEquals("", ScriptError.resolveProperty("url_result"));
    }

    /**
     * Destroys the running portal, restarts it with EGE-Command-Line set, and removes the property
     * in finally so later starts do not see it.
     */
    private static FormData startWith(String commandLine) throws Exception {
        Portal.start();
        Portal.main.destroyApp(true);
        PhoneTestSupport.appProperties.put("EGE-Command-Line", commandLine);
        try {
            Portal.restart();
        } finally {
            PhoneTestSupport.appProperties.remove("EGE-Command-Line");
        }
        return WidgetLayout.currentForm;
    }

    private static String screenUrl() {
        return (String) ((Object[]) WidgetLayout.screens.lastElement())[1];
    }

    @Test
    public void theCommandLineOpensTheMappedScreenWithItsArguments() throws Exception {
        // Removing any earlier id leaves the command line as the only source of $id.
        ScriptError.attributes.remove("id");
        // The URL-encoded game?id=7 maps to /download.xml with $id 7, while an unknown screen name
        // falls back to /start.xml.
        FormData form = startWith("game%3Fid%3D7");
        assertEquals("/download.xml", screenUrl());
        assertEquals("7", form.getString("$id"));
        startWith("nosuchscreen?id=8");
        assertEquals("/start.xml", screenUrl());
    }

    @Test
    public void aMalformedCommandLineGivesTheStartKey() throws Exception {
        Portal.start();
        PhoneTestSupport.appProperties.put("EGE-Command-Line", "game?id=%80");
        try {
            // A %80 escape cannot be decoded, and the start key then comes back as "start?".
            assertEquals("start?", SuiteController.urlDecodeProperty(Portal.main, "start"));
        } finally {
            PhoneTestSupport.appProperties.remove("EGE-Command-Line");
        }
    }
}

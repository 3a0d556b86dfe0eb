/*
 * Tests the screen script interpreter: opening a screen by a relative path and going back, set and
 * if with nested expressions, dot-prefixed values that outlive the MIDlet, popups taking over
 * soft-key labels, an unknown verb reported in an Alert while the screen keeps working, commands
 * of a display canvas, and loading a screen over HTTP. Keys reach the canvas only after
 * Portal.idle, so the script queue accepts them.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class InterpreterTest {
    private static String label(FormData form, String name) {
        return WidgetLayout.getText((Object[]) form.variables.get(name));
    }

    /**
     * Presses the first key code from -10 to 59 that maps to the game action, skipping -6 and -7,
     * which these tests use as soft keys; if none maps, nothing is pressed.
     */
    private static void press(FormData form, int gameAction) throws InterruptedException {
        Portal.idle();
        PartialRepaintCanvas canvas = (PartialRepaintCanvas) form.canvas;
        for (int code = -10; code < 60; code++) {
            if (canvas.getGameAction(code) == gameAction && code != -6 && code != -7) {
                canvas.keyPressed(code);
                return;
            }
        }
    }

    @Test
    public void fireOpensASecondScreenAndASoftKeyGoesBack() throws Exception {
        // The cached key is where the first screen's relative path sub/second.xml is expected to
        // resolve.
        ScriptError.cachePut("/test/sub/second.xml", "<s><t>Second</t><c n=\"soft2\" t=\"back\"/></s>".getBytes());
        FormData first = Portal.open("<s><v><t>First</t><t a=\"go\">Go</t></v><c n=\"go\" t=\"open\" p1=\"sub/second.xml\"/></s>");
        press(first, Canvas.FIRE);
        Portal.await(() -> WidgetLayout.currentForm != first);
        FormData second = WidgetLayout.currentForm;
        assertEquals("Second", WidgetLayout.getText(WidgetLayout.getChild(second.root, 0)));
        Portal.idle();
        ((PartialRepaintCanvas) second.canvas).keyPressed(-7);
        Portal.await(() -> WidgetLayout.currentForm == first);
        press(first, Canvas.FIRE); // sub/second.xml again, not sub/sub/second.xml
        Portal.await(() -> WidgetLayout.currentForm != first);
    }

    @Test
    public void setShowsTheValueAndIfPicksAnAction() throws Exception {
        // "more" is defined twice and both steps run in order: (add (max 2 3) 4) gives 3 + 4 = 7
        // in $n, and the second step copies $n into the number box count.
        FormData form = Portal.open("<s><v><t n=\"result\">*result</t><nb n=\"count\">1</nb></v>"
            + "<c n=\"check\" t=\"if\" p1=\"(equals *answer yes)\" p2=\"yes\" p3=\"no\"/>"
            + "<c n=\"five\" t=\"if\" p1=\"(equals *answer 5)\" p2=\"yes\" p3=\"no\"/>"
            + "<c n=\"unset\" t=\"if\" p1=\"(equals *wt_never_set yes)\" p2=\"yes\" p3=\"no\"/>"
            + "<c n=\"yes\" t=\"set\" p1=\"*result\" p2=\"agreed\"/><c n=\"no\" t=\"set\" p1=\"*result\" p2=\"refused\"/>"
            + "<c n=\"more\" t=\"set\" p1=\"$n\" p2=\"(add (max 2 3) 4)\"/><c n=\"more\" t=\"set\" p1=\"count\" p2=\"$n\"/></s>");
        form.setVariable("*answer", "yes");
        form.runAction("check");
        assertEquals("agreed", label(form, "result"));
        form.setVariable("*answer", "no");
        form.runAction("check");
        assertEquals("refused", label(form, "result"));
        form.setVariable("*answer", "5");
        form.runAction("five");
        // The answer "5" is not "yes", so this shows the five action's own comparison with 5
        // deciding, not a leftover value.
        assertEquals("agreed", label(form, "result"));
        form.runAction("unset");
        // A property never set does not equal yes, so the no branch runs.
        assertEquals("refused", label(form, "result"));
        form.runAction("more");
        assertEquals("7", form.getString("count"));
    }

    @Test
    public void aStoredValueOutlivesTheMidlet() throws Exception {
        // The action with the empty name is run though nothing here triggers it, storing 42 under
        // .best.
        Portal.open("<s><t/><c n=\"\" t=\"set\" p1=\".best\" p2=\"42\"/></s>");
        // Destroying and restarting the MIDlet means the 42 shown next can only come from storage.
        Portal.main.destroyApp(true);
        Portal.restart();
        FormData form = Portal.open("<s><t n=\"best\">.best</t></s>");
        assertEquals("42", label(form, "best"));
    }

    @Test
    public void aPopupTakesTheSoftKeysUntilItCloses() throws Exception {
        FormData form = Portal.open("<s><v><t a=\"x\">Under</t><sk n=\"keys\" l=\"Menu\" r=\"Quit\" pl=\"Pick\" pr=\"Close\"/></v>"
            + "<pp n=\"menu\"><v><t a=\"pick\">One</t></v></pp>"
            + "<c n=\"soft1\" t=\"mai\" p1=\"openPopup\" var1=\"menu\"/><c n=\"pick\" t=\"set\" p1=\"*picked\" p2=\"one\"/></s>");
        Object[] bar = (Object[]) form.variables.get("keys");
        PartialRepaintCanvas canvas = (PartialRepaintCanvas) form.canvas;
        // -6 runs soft1, which opens the popup; one entry on the form's stack shows it is open.
        canvas.keyPressed(-6);
        Portal.await(() -> form.stack.size() == 1);
        Portal.idle();
        // While the popup is open the bar's left label becomes its pl text, Pick.
        assertEquals("Pick", WidgetLayout.getText(WidgetLayout.getChild(WidgetLayout.getChild(bar, 0), 0)));
        canvas.keyPressed(-6);
        Portal.await(() -> "one".equals(ScriptError.resolveProperty("picked")));
        Portal.idle();
        // -7 closes the popup, after which the stack is empty and the left label is back to Menu.
        canvas.keyPressed(-7);
        Portal.await(() -> form.stack.isEmpty()
            && "Menu".equals(WidgetLayout.getText(WidgetLayout.getChild(WidgetLayout.getChild(bar, 0), 0))));
    }

    @Test
    public void anUnknownVerbIsReportedWithItsPlaceAndTheScreenGoesOn() throws Exception {
        // The first "bad" step runs and the second, verb nope, fails, so the report names step 2.
        FormData form = Portal.open("<s><t>*after</t><c n=\"bad\" t=\"set\" p1=\"*after\" p2=\"1\"/><c n=\"bad\" t=\"nope\"/>"
            + "<c n=\"good\" t=\"set\" p1=\"*after\" p2=\"2\"/></s>");
        Display display = Display.getDisplay(Portal.main);
        form.reportNotice("bad");
        Portal.await(() -> display.getCurrent() instanceof Alert);
        assertEquals("unknown command nope, action 'bad':2", ((Alert) display.getCurrent()).getString());
        // Dismissing the Alert by showing the canvas again, then running "good", shows the screen
        // still works after the error.
        display.setCurrent(form.canvas);
        Portal.await(() -> form.canvas.isShown());
        Portal.idle();
        form.reportNotice("good");
        Portal.await(() -> "2".equals(ScriptError.resolveProperty("after")));
    }

    @Test
    public void aCommandOfTheDisplayCanvasRunsItsAction() throws Exception {
        // dc="t" makes the screen use a GameCanvas, and the k element adds a Command labelled Go
        // whose action is go.
        FormData form = Portal.open("<s dc=\"t\"><t>*wt_command</t><k l=\"Go\" a=\"go\"/>"
            + "<c n=\"go\" t=\"set\" p1=\"*wt_command\" p2=\"went\"/></s>");
        assertTrue(form.canvas instanceof GameCanvas);
        Command go = (Command) form.commandActions.elementAt(0);
        assertEquals("Go", go.getLabel());
        ScriptError.forContext(form).commandAction(go, form.canvas);
        Portal.await(() -> "went".equals(ScriptError.resolveProperty("wt_command")));
    }

    @Test
    public void opensAScreenFromAnHttpServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] screen = "<s><t>From the web</t></s>".getBytes();
        server.createContext("/web.xml", exchange -> {
            exchange.sendResponseHeaders(200, screen.length);
            exchange.getResponseBody().write(screen);
            exchange.close();
        });
        server.start();
        try {
            Portal.start();
            ScriptError.openScreen("http://localhost:" + server.getAddress().getPort() + "/web.xml", null);
            assertEquals("From the web", WidgetLayout.getText(WidgetLayout.getChild(WidgetLayout.currentForm.root, 0)));
            // update_amount counts the bytes fetched, here exactly the screen's length.
            assertTrue(Integer.parseInt((String) ScriptError.resolveProperty("update_amount")) == screen.length);
        } finally {
            server.stop(0);
        }
    }
}

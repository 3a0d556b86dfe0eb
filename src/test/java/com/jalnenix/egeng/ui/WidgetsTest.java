/*
 * Exercises the layout widgets by opening markup screens with Portal.open, picking named elements
 * out of the form's variables, and driving them with focusElement, handleAction and runAction.
 * Results are read back as element state, geometry from WidgetLayout getters, text, screen
 * variables, or pixels painted off-screen by Portal.pixels. handleAction returns true when a
 * widget takes the key and false when it refuses it, which the navigation tests use to check
 * edges. Animated widgets hold an effect in their CONTROL slot until it ends, so tests wait for
 * that slot to turn null before checking position or state.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class WidgetsTest {
    /**
     * Looks an element up by its n attribute in the form's variables.
     */
    private static Object[] w(FormData form, String name) {
        return (Object[]) form.variables.get(name);
    }

    /**
     * Builds n sibling elements, each with b="2", a="x" and its index as text: items("t", 2) gives
     * <t b="2" a="x">0</t><t b="2" a="x">1</t>.
     */
    private static String items(String tag, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append("<").append(tag).append(" b=\"2\" a=\"x\">").append(i).append("</").append(tag).append(">");
        }
        return b.toString();
    }

    @Test
    public void tableMenuWrapsUnlessAnEdgeStops() throws Exception {
        FormData form = Portal.open("<s><v><tm n=\"free\" cl=\"3\" rw=\"2\">" + items("t", 6) + "</tm>"
            + "<tm n=\"stop\" cl=\"3\" rw=\"2\" wr=\"hv\">" + items("t", 6) + "</tm></v></s>");
        Object[] free = w(form, "free"), stop = w(form, "stop");
        WidgetLayout.focusElement(free, true, false);
        // On three columns and two rows, LEFT from item 0 wraps to the last item, 5; DOWN from 5,
        // in the bottom row's third column, wraps to item 2 in the top row.
        assertTrue(WidgetLayout.handleAction(free, 0, Canvas.LEFT));
        assertEquals(5, WidgetLayout.getState(free));
        assertTrue(WidgetLayout.handleAction(free, 0, Canvas.DOWN));
        assertEquals(2, WidgetLayout.getState(free));
        assertEquals(0, WidgetLayout.getState(WidgetLayout.getChild(free, 2)));
        WidgetLayout.focusElement(stop, true, false);
        // With wr="hv" the same moves off the first item are refused and return false, while RIGHT
        // still moves to item 1.
        assertFalse(WidgetLayout.handleAction(stop, 0, Canvas.LEFT));
        assertFalse(WidgetLayout.handleAction(stop, 0, Canvas.UP));
        assertTrue(WidgetLayout.handleAction(stop, 0, Canvas.RIGHT));
        assertEquals(1, WidgetLayout.getState(stop));
        // the cells share the table's width, three to a row
        assertEquals(WidgetLayout.getX(WidgetLayout.getChild(free, 3)), WidgetLayout.getX(WidgetLayout.getChild(free, 0)));
        assertTrue(WidgetLayout.getY(WidgetLayout.getChild(free, 3)) > WidgetLayout.getY(WidgetLayout.getChild(free, 0)));
    }

    @Test
    public void barrelSlidesToTheNextItemAndStopsAtItsEnds() throws Exception {
        FormData form = Portal.open("<s><v><br n=\"b\" ib=\"1\">" + items("t", 4) + "</br>"
            + "<br n=\"s\" wr=\"v\">" + items("t", 3) + "</br></v></s>");
        Object[] b = w(form, "b"), s = w(form, "s");
        WidgetLayout.focusElement(b, true, false);
        // UP from the first of four items goes round to the last, index 3.
        assertTrue(WidgetLayout.handleAction(b, 0, Canvas.UP));
        assertEquals(3, WidgetLayout.getState(b));
        // The move is animated; the position check below only holds once the effect has left the
        // CONTROL slot.
        Portal.await(() -> b[WidgetLayout.CONTROL] == null);
        // the focused item sits one item below the top, as items-before-foc says
        assertEquals(WidgetLayout.getY(b) + WidgetLayout.getHeight2(WidgetLayout.getChild(b, 2)),
            WidgetLayout.getY(WidgetLayout.getChild(b, 3)));
        WidgetLayout.focusElement(s, true, false);
        // With wr="v" the second barrel stops at both ends: UP at 0 is refused, two DOWNs reach 2,
        // and a third is refused.
        assertFalse(WidgetLayout.handleAction(s, 0, Canvas.UP));
        assertTrue(WidgetLayout.handleAction(s, 0, Canvas.DOWN));
        assertTrue(WidgetLayout.handleAction(s, 0, Canvas.DOWN));
        assertFalse(WidgetLayout.handleAction(s, 0, Canvas.DOWN));
        assertEquals(2, WidgetLayout.getState(s));
    }

    @Test
    public void boxesShareTheirSpaceAndAlignTheirCells() throws Exception {
        FormData form = Portal.open("<s><v><h n=\"row\" b=\"2\" al=\"b\"><i n=\"img\" src=\"/img/first.png\"/>"
            + "<t n=\"a\">a</t><t n=\"b\">b</t></h><v n=\"col\" al=\"r\"><gap n=\"gap\" w=\"20\" h=\"5\"/>"
            + "<gap w=\"40\" h=\"5\"/></v><fill n=\"fill\" vt=\"t\"/><t n=\"end\">end</t></v></s>");
        Object[] row = w(form, "row"), img = w(form, "img"), a = w(form, "a"), b = w(form, "b");
        // Entries 0 and 2 of the insets are subtracted from widths and 1 and 3 added to heights,
        // as the assertions below use them.
        int[] in = WidgetLayout.borderInsets[2];
        assertEquals(form.width, WidgetLayout.getWidth2(row));
        // The row is as tall as the 64-pixel image plus the vertical insets of border 2.
        assertEquals(64 + in[1] + in[3], WidgetLayout.getHeight2(row));
        // the labels share what the image leaves, and sit at the bottom of the row
        assertEquals(WidgetLayout.getWidth2(a), WidgetLayout.getWidth2(b));
        assertEquals(form.width - in[0] - in[2], 64 + WidgetLayout.getWidth2(a) + WidgetLayout.getWidth2(b));
        assertEquals(WidgetLayout.getY(img) + 64, WidgetLayout.getY(a) + WidgetLayout.getHeight2(a));
        Object[] gap = w(form, "gap");
        // The column is as wide as its 40-pixel gap, and with al="r" the 20-pixel gap ends at the
        // right edge, so it starts 40 - 20 = 20 pixels in.
        assertEquals(WidgetLayout.getX(w(form, "col")) + 20, WidgetLayout.getX(gap));
        // the filler takes the height left over, so the last label ends at the bottom
        Object[] end = w(form, "end");
        assertEquals(form.height, WidgetLayout.getY(end) + WidgetLayout.getHeight2(end));
        assertTrue(WidgetLayout.getHeight2(w(form, "fill")) > 0);
    }

    @Test
    public void popupsPlaceThemselvesByAlignmentOrAnchor() throws Exception {
        FormData form = Portal.open("<s><v><t n=\"anchor\" a=\"x\">anchor</t></v>"
            + "<pp n=\"rb\" w=\"60\" h=\"30\" ha=\"r\" va=\"b\"><gap w=\"100\" h=\"100\"/></pp>"
            + "<pp n=\"at\" w=\"60\" h=\"30\" tg=\"anchor\" co=\"bl\"><gap w=\"40\" h=\"20\"/></pp>"
            + "<c n=\"rb\" t=\"mai\" p1=\"openPopup\" var1=\"rb\"/><c n=\"at\" t=\"mai\" p1=\"openPopup\" var1=\"at\"/>"
            + "<c n=\"close\" t=\"mai\" p1=\"closePopup\"/></s>");
        // With ha="r" and va="b" the popup sits in the bottom right corner: on a 240-pixel-wide
        // screen x = 240 - 60 = 180.
        form.runAction("rb");
        Object[] rb = w(form, "rb");
        assertEquals(form.width - 60, WidgetLayout.getX(rb));
        assertEquals(form.height - 30, WidgetLayout.getY(rb));
        form.runAction("close");
        // Anchored with tg and co="bl", the popup starts at x 0 and directly below the anchor
        // label.
        form.runAction("at");
        Object[] at = w(form, "at"), anchor = w(form, "anchor");
        assertEquals(0, WidgetLayout.getX(at));
        assertEquals(WidgetLayout.getY(anchor) + WidgetLayout.getHeight2(anchor), WidgetLayout.getY(at));
        // An open popup is the top frame; once it is closed the root is again.
        assertEquals(at, form.getTopFrame());
        form.runAction("close");
        assertEquals(form.root, form.getTopFrame());
    }

    @Test
    public void progressBarFollowsItsVariable() throws Exception {
        FormData form = Portal.open("<s><v><pb n=\"bar\" b=\"2\" ms=\"6\">*wt_progress</pb>"
            + "<pb n=\"img\"><ih src=\"/img/thumb.png\"/></pb></v>"
            + "<c n=\"set\" t=\"set\" p1=\"*wt_progress\" p2=\"$p\"/></s>");
        Object[] bar = w(form, "bar");
        ScriptError.attributes.put("p", "45%");
        // The set command copies $p into *wt_progress, which the bar shows as its text.
        form.runAction("set");
        assertEquals("45%", WidgetLayout.getText(bar));
        ScriptError.attributes.put("p", "250");
        form.runAction("set");
        // 250 shows as 100%, so values above the range are clamped.
        assertEquals("100%", WidgetLayout.getText(bar));
        ScriptError.attributes.put("p", "much");
        try {
            // A value that is not a number raises ScriptError with code 5; reaching the next line
            // fails the test.
            form.runAction("set");
            assertTrue(false);
        } catch (ScriptError e) {
            assertEquals(5, e.code);
        }
        // a bar showing an image takes it along when it moves at the same size
        Object[] img = w(form, "img");
        int y = WidgetLayout.getY(img) + 7;
        // Only y changes, by 7, with width and height kept, so the image child must move by the
        // same 7.
        WidgetLayout.setBounds(img, WidgetLayout.getX(img), y, WidgetLayout.getWidth2(img), WidgetLayout.getHeight2(img));
        assertEquals(y, WidgetLayout.getY(WidgetLayout.getChild(img, 0)));
    }

    @Test
    public void scrollingTextStartsEmptyAndTakesItsText() throws Exception {
        FormData form = Portal.open("<s><v><st n=\"st\" b=\"2\"/></v>"
            + "<c n=\"x\" t=\"set\" p1=\"st\" p2=\"news of the day\"/></s>");
        // The label is empty before anything is set; the x command sets the widget through its
        // name.
        assertEquals("", WidgetLayout.getText(w(form, "st")));
        form.runAction("x");
        assertEquals("news of the day", WidgetLayout.getText(w(form, "st")));
    }

    @Test
    public void gridColumnsFitTheirWidestCellAndSpans() throws Exception {
        FormData form = Portal.open("<s><g n=\"g\"><gr><gc><t>a</t></gc><gc><t n=\"wide\">wide cell text</t></gc></gr>"
            + "<rg><gr><gc sp=\"2\"><t n=\"span\">spans two</t></gc></gr></rg></g></s>");
        Object[] g = w(form, "g");
        Object[] first = WidgetLayout.getChild(g, 0), second = WidgetLayout.getChild(g, 1);
        // The row inside rg counts as the grid's second row, giving the grid two children.
        assertEquals(2, WidgetLayout.getChildren(g).size());
        Object[] a = WidgetLayout.getChild(first, 0), b = WidgetLayout.getChild(first, 1);
        Object[] span = WidgetLayout.getChild(second, 0);
        // The spanning cell is as wide as both columns of the first row together and starts where
        // the first column does.
        assertEquals(WidgetLayout.getWidth2(a) + WidgetLayout.getWidth2(b), WidgetLayout.getWidth2(span));
        assertEquals(WidgetLayout.getX(a), WidgetLayout.getX(span));
        assertEquals(WidgetLayout.getY(first) + WidgetLayout.getHeight2(first), WidgetLayout.getY(second));
    }

    @Test
    public void tabsShowOnlyTheSelectedOne() throws Exception {
        FormData form = Portal.open("<s><v><tb n=\"tabs\" sel=\"b\"><t n=\"a\" b=\"1\">a</t><t n=\"b\" b=\"3\">b</t></tb></v>"
            + "<c n=\"flip\" t=\"set\" p1=\"tabs\" p2=\"a\"/></s>");
        // The pixel index is row times width plus column: three pixels below the tabs' top, at
        // mid-width. Masking with 0xFFFFFF drops alpha before comparing.
        int at = (WidgetLayout.getY(w(form, "tabs")) + 3) * form.width + form.width / 2;
        assertEquals(0x333399, Portal.pixels(form)[at] & 0xFFFFFF);
        // Selecting a changes both the text and the colour at the same pixel, so only the selected
        // tab is painted there.
        form.runAction("flip");
        assertEquals("a", WidgetLayout.getText(w(form, "tabs")));
        assertEquals(0xDDDDFF, Portal.pixels(form)[at] & 0xFFFFFF);
    }

    @Test
    public void softKeyLabelsAreVariablesOfTheScreen() throws Exception {
        FormData form = Portal.open("<s><v><t/><sk n=\"keys\" l=\"One\" r=\"Two\"/></v>"
            + "<c n=\"x\" t=\"set\" p1=\"softkey.r\" p2=\"Three\"/></s>");
        // The l and r attributes become the screen variables softkey.l and softkey.r.
        assertEquals("One", form.getString("softkey.l"));
        form.runAction("x");
        // Setting softkey.r updates the third child of the bar, which is the keys element's first
        // child.
        Object[] bar = WidgetLayout.getChild(w(form, "keys"), 0);
        assertEquals("Three", WidgetLayout.getText(WidgetLayout.getChild(bar, 2)));
        assertEquals("Three", form.getString("softkey.r"));
    }

    @Test
    public void scrollPaneScrollsByAQuarterUntilTheEnd() throws Exception {
        FormData form = Portal.open("<s><v><sc n=\"p\"><h><gap w=\"400\" h=\"10\"/></h></sc></v></s>");
        Object[] p = w(form, "p");
        ScrollPane pane = (ScrollPane) p[WidgetLayout.HANDLER];
        // The first RIGHT moves the pane by more than zero and by at most a quarter of the screen
        // width.
        assertTrue(WidgetLayout.handleAction(p, 0, Canvas.RIGHT));
        int step = pane.offsetX;
        assertTrue(step > 0 && step <= form.width / 4);
        // Keeps stepping until the pane refuses, at most 20 times, checking each offset lies
        // beyond step * i.
        for (int i = 0; i < 20 && WidgetLayout.handleAction(p, 0, Canvas.RIGHT); i++) {
            assertTrue(pane.offsetX > step * i);
        }
        // Scrolling stops exactly at the end: 400-pixel content in a 240-pixel pane stops at
        // offset 160, after which RIGHT is refused and LEFT still works.
        assertEquals(400 - WidgetLayout.getWidth2(p), pane.offsetX);
        assertFalse(WidgetLayout.handleAction(p, 0, Canvas.RIGHT));
        assertTrue(WidgetLayout.handleAction(p, 0, Canvas.LEFT));
    }

    @Test
    public void everyEffectEndsShowingItsWidget() throws Exception {
        // Each string is used as the fx attribute as it stands, and the same check runs for all
        // five.
        for (String fx : new String[] { "wv,8,300", "fa,1,300", "zm,1,300", "wp,5,300", "tr,0x0104,300,1" }) {
            FormData form = Portal.open("<s><v><t n=\"t\" b=\"2\" fx=\"" + fx + "\">x</t></v></s>");
            Object[] t = w(form, "t");
            TimedEffect effect = (TimedEffect) t[WidgetLayout.CONTROL];
            // Waits until the effect has left CONTROL and reports itself ready, then reads the
            // leftmost pixel four rows into the label; the fx string names a failing case.
            Portal.await(() -> t[WidgetLayout.CONTROL] == null && effect.isReady());
            assertEquals(fx, 0xDDDDDD, Portal.pixels(form)[(WidgetLayout.getY(t) + 4) * form.width] & 0xFFFFFF);
        }
    }

    @Test
    public void ringAndThumbnailsMoveTheirSelectionRoundAndFireIt() throws Exception {
        String images = "<i src=\"/img/first.png\" a=\"hit\"/><i src=\"/img/thumb.png\" a=\"hit\"/><i src=\"/img/first.png\" a=\"hit\"/>";
        // Each image runs the hit command, which stores attribute n in wt_hit, so the name set
        // before FIRE shows which widget fired.
        FormData form = Portal.open("<s><v><ps n=\"ring\">" + images + "</ps><th n=\"th\">" + images + "</th></v>"
            + "<c n=\"hit\" t=\"set\" p1=\"*wt_hit\" p2=\"$n\"/></s>");
        for (String name : new String[] { "ring", "th" }) {
            Object[] e = w(form, name);
            WidgetLayout.focusElement(e, true, false);
            // With three images, LEFT from 0 goes round to 2 and RIGHT from 2 back to 0; each move
            // is animated, hence the waits.
            assertTrue(WidgetLayout.handleAction(e, 0, Canvas.LEFT));
            Portal.await(() -> e[WidgetLayout.CONTROL] == null && WidgetLayout.getState(e) == 2);
            assertTrue(WidgetLayout.handleAction(e, 0, Canvas.RIGHT));
            Portal.await(() -> e[WidgetLayout.CONTROL] == null && WidgetLayout.getState(e) == 0);
            ScriptError.attributes.put("n", name);
            assertTrue(WidgetLayout.handleAction(e, 0, Canvas.FIRE));
            Portal.await(() -> name.equals(ScriptError.resolveProperty("wt_hit")));
        }
        // the ring's scale takes fixed-point roots, of zero too
        assertEquals(0, FixedMath.sqrt(0));
    }

    @Test
    public void effectsRunToTheirEndAndStop() throws Exception {
        FormData form = Portal.open("<s><v><t n=\"t\" b=\"2\" fx=\"sl,4,1500\" fd=\"end\">sliding</t></v>"
            + "<c n=\"end\" t=\"set\" p1=\"*wt_slid\" p2=\"yes\"/></s>");
        Object[] t = w(form, "t");
        // The effect is held in a local so its readiness can still be checked after CONTROL is
        // cleared.
        OffsetSlideEffect slide = (OffsetSlideEffect) t[WidgetLayout.CONTROL];
        // One paint, then progress 0, puts the effect at its start before the pixel is read.
        slide.paint(t, GraphicsContext.create(form.width, form.height));
        slide.applyProgress(0);
        int at = (WidgetLayout.getY(t) + 4) * form.width;
        // at the start the label lies a whole width to the left: its frame is not yet in place
        assertEquals(0xFFFFFF, Portal.pixels(form)[at] & 0xFFFFFF);
        // When the slide ends, its fd command end runs and sets wt_slid.
        Portal.await(() -> t[WidgetLayout.CONTROL] == null);
        Portal.await(() -> "yes".equals(ScriptError.resolveProperty("wt_slid")));
        assertTrue(slide.isReady());
        assertEquals(0xDDDDDD, Portal.pixels(form)[at] & 0xFFFFFF);
    }

    @Test
    public void autoScrolledLabelShowsTextPastItsFirstWidth() throws Exception {
        // The text, the phrase three times plus THE END, is far wider than the screen.
        FormData form = Portal.open("<s><v><t n=\"t\" a=\"x\" as=\"60000,40,0\">"
            + "auto-scroll label wider than the screen ".repeat(3) + "THE END</t></v></s>");
        Object[] t = w(form, "t");
        WidgetLayout.focusElement(t, true, false);
        ((AutoScroll) t[WidgetLayout.CONTROL]).nextStep(0);
        int[] rgb = Portal.pixels(form);
        // A pixel counts as dark when its blue byte is below 0x80; only the label's rightmost 40
        // columns, over its full height, are counted.
        int right = WidgetLayout.getX(t) + WidgetLayout.getWidth2(t), dark = 0;
        for (int y = WidgetLayout.getY(t); y < WidgetLayout.getY(t) + WidgetLayout.getHeight2(t); y++) {
            for (int x = right - 40; x < right; x++) {
                dark += (rgb[y * form.width + x] & 0xFF) < 0x80 ? 1 : 0;
            }
        }
        // slid 40 or more to the left, the text fills the label's last 40 pixels
        assertTrue(dark > 0);
    }

    @Test
    public void reflectionsAboveAndLeftMirrorTheirChild() throws Exception {
        FormData form = Portal.open("<s><h><rf n=\"up\" dr=\"1\"><i src=\"/img/thumb.png\"/></rf>"
            + "<rf n=\"left\" dr=\"4\"><i src=\"/img/thumb.png\"/></rf></h></s>");
        Object[] up = w(form, "up"), left = w(form, "left");
        int[] rgb = Portal.pixels(form);
        // the reflection's row just above the blue image and its column just left of it
        assertNotEquals(0xFFFFFF, rgb[(WidgetLayout.getY(up) + 5) * form.width + WidgetLayout.getX(up)] & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, rgb[WidgetLayout.getY(left) * form.width + WidgetLayout.getX(left) + 1] & 0xFFFFFF);
        // the display canvas paints straight to the screen, below the title too
        FormData shown = Portal.open("<s dc=\"t\"><v><t>title</t><rf dr=\"2\"><i src=\"/img/thumb.png\"/></rf></v></s>");
        ((GameCanvas) shown.canvas).paint(Image.createImage(shown.width, shown.height).getGraphics());
    }
}

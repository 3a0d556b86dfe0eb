/*
 * Tests layout, focus, scrolling and painting of a screen built from the compact XML markup, and
 * that the same markup encoded as WBXML paints identical pixels. list builds a title, a scroll
 * pane named "pane" holding a vertical list of the given number of items, and a soft-key bar
 * below.
 */
package com.jalnenix.egeng.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class EngineTest {
    static String list(int items) {
        StringBuilder b = new StringBuilder("<s><v><t b=\"1\">Title</t><sc n=\"pane\"><v>");
        for (int i = 0; i < items; i++) {
            b.append("<t b=\"2\" c=\"1\" a=\"go\">Item ").append(i).append("</t>");
        }
        return b.append("</v></sc><sk b=\"3\" c=\"2\" l=\"Left\" r=\"Right\"/></v></s>").toString();
    }

    @Test
    public void laysOutFocusesScrollsAndPaintsATree() throws Exception {
        FormData form = Portal.open(list(12));
        Object[] pane = (Object[]) form.variables.get("pane");
        Object[] items = WidgetLayout.getChild(pane, 0);
        Object[] bar = WidgetLayout.getChild(WidgetLayout.getParent(pane), 2);
        // the title on top, the soft keys at the bottom, the pane between them, its list taller
        assertEquals(form.height, WidgetLayout.getY(bar) + WidgetLayout.getHeight2(bar));
        assertEquals(WidgetLayout.getY(bar), WidgetLayout.getY(pane) + WidgetLayout.getHeight2(pane));
        assertTrue(WidgetLayout.getHeight2(items) > WidgetLayout.getHeight2(pane));
        assertEquals(0, WidgetLayout.getState(items));

        // Eleven DOWN presses move focus from item 0 to item 11, the last of twelve; the list's
        // state then holds the focused index, the focused item's state is 0 and the others' -1.
        for (int i = 0; i < 11; i++) {
            form.handleKey(0, Canvas.DOWN);
        }
        ScrollPane scroll = (ScrollPane) pane[WidgetLayout.HANDLER];
        Object[] last = WidgetLayout.getChild(items, 11);
        assertEquals(11, WidgetLayout.getState(items));
        assertEquals(0, WidgetLayout.getState(last));
        assertEquals(-1, WidgetLayout.getState(WidgetLayout.getChild(items, 0)));
        // The pane has scrolled just far enough that the last item's bottom edge meets the pane's
        // bottom edge.
        assertEquals(WidgetLayout.getY(last) + WidgetLayout.getHeight2(last),
            scroll.offsetY + WidgetLayout.getY(pane) + WidgetLayout.getHeight2(pane));

        // Pixels are sampled only once the pane's CONTROL slot is null.
        Portal.await(() -> pane[WidgetLayout.CONTROL] == null);
        int[] rgb = Portal.pixels(form);
        // Subtracting the scroll offset turns layout coordinates into screen rows; 5 pixels into
        // the focused row must read 0x3366CC, while 2 pixels into the row above reads white, both
        // masked to ignore alpha.
        int y = WidgetLayout.getY(last) - scroll.offsetY + 5;
        assertEquals(0x3366CC, rgb[y * form.width + 10] & 0xFFFFFF);
        int above = WidgetLayout.getY(WidgetLayout.getChild(items, 10)) - scroll.offsetY + 2;
        assertEquals(0xFFFFFF, rgb[above * form.width + 80] & 0xFFFFFF);
    }

    @Test
    public void showsAWbxmlScreenAsItsXml() throws Exception {
        int[] xml = Portal.pixels(Portal.open(list(3)));
        int[] wbxml = Portal.pixels(Portal.open(Portal.wbxml(list(3))));
        assertArrayEquals(xml, wbxml);
    }
}

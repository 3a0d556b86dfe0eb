/*
 * Scrolls an element's content sideways on a timer while the element is focused and its text is
 * wider than it, and resets when focus leaves. nextStep advances the offset and counts loops. paint
 * translates the drawing by the offset, folding it back in the both-ways mode. setText must run
 * first, to set the text width.
 */
package com.jalnenix.egeng.ui;

public final class AutoScroll extends Control
{
    private int scrollOffset;
    private int loopCount = 0;
    /**
     * 3 scrolls out and back, 2 only outwards; nextStep doubles the offset range for 3.
     */
    private int direction = 3;
    private int loopLimit = 0;
    private int speed;
    private int textWidth;

    public AutoScroll(Object[] elem, int sleep, int speed, int loops, String direction)
    {
        super(elem);
        super.interval = sleep;
        this.speed = speed;
        this.loopLimit = loops;

        if ("both".equals(direction))
        {
            this.direction = 3;
        }
        else
        {
            this.direction = 2;
        }
        // A positive limit starts counting at 1. A loops value of 0 leaves both at 0, so loopCount
        // never exceeds the limit and scrolling never stops.
        this.loopCount = loops > 0 ? 1 : 0;
    }

    public final int nextStep(long millis)
    {
        Object[] node = super.element;

        int parentWidth = WidgetLayout.getWidth2(node);
        int scale = direction == 3 ? 2 : 1;
        boolean focused = WidgetLayout.getState(node) != -1;

        WidgetLayout.beginRepaint();

        // Text that is unfocused, fits the element, or has used up its loops rests at offset 0;
        // bounds are recomputed only if the text was scrolled.
        if (!focused || parentWidth >= textWidth || loopCount > loopLimit)
        {
            if (!focused && loopLimit > 0)
            {
                loopCount = 1;
            }
            if (scrollOffset != 0)
            {
                WidgetLayout.repaintElement(node);
            }
            scrollOffset = 0;
        }
        else
        {
            scrollOffset += speed;
            // With text 300 wide and an element 200 wide, the limit is 110, or 220 in the
            // both-ways mode.
            if (scrollOffset > (textWidth - parentWidth + 10) * scale)
            {
                scrollOffset = 0;
                if (loopLimit > 0)
                {
                    loopCount++;
                }
            }
            WidgetLayout.repaintElement(node);
        }

        WidgetLayout.endRepaint();

        return super.interval;
    }

    public final void paint(Object[] node, GraphicsContext gc)
    {
        if (!WidgetLayout.isClipVisible(gc))
        {
            return;
        }

        int scroll = scrollOffset;
        if (scroll > 0)
        {
            int maxScroll = textWidth - WidgetLayout.getWidth2(node) + 10;
            // Past the one-way limit the offset runs back: with a maximum of 110, offset 150 draws
            // at 70.
            scroll = scroll > maxScroll ? 2 * maxScroll - scroll : scroll;
        }

        try
        {
            WidgetLayout.clipTo(node, gc);
            gc.translate(-scroll, 0);
            WidgetLayout.paint(node, gc);
        }
        finally
        {
            gc.translate(scroll, 0);
            WidgetLayout.popClip(gc);
        }
    }

    public final void setText(String string)
    {
        Object[] node = super.element;
        int fontType = WidgetLayout.unpackMiddle(WidgetLayout.getFlags(node));
        textWidth = WidgetLayout.fonts[fontType].getStringWidth(string);
    }
}

/*
 * Lays a row of children side by side inside the element's border insets. A child's handler
 * supplies its columnSpan, which weights how much width it gets. The row grows along an axis if
 * any child does, and its layout pass is the lowest among its children, capped at 2. setBounds
 * either shifts children at their current sizes or splits the width by span, and layoutSized uses
 * widths given per column.
 */
package com.jalnenix.egeng.ui;

public final class GridLayout extends TeaserRow {
    int maxHeight;

    public final boolean growsAlong(Object[] element, boolean vertical) {
        Object[][] children = WidgetLayout.getChildArray(element);

        for (int i = 0; i < children.length; i++) {
            if (WidgetLayout.growsAlong(children[i], vertical)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts at 2 so an empty row reports 2, and any child with a lower pass pulls the result
     * down.
     */
    public final int getLayoutPass(Object[] element) {
        int flags = 2;
        Object[][] children = WidgetLayout.getChildArray(element);

        for (int i = 0; i < children.length; i++) {
            flags = Math.min(flags, WidgetLayout.getLayoutPass(children[i]));
        }

        return flags;
    }

    public final void setBounds(Object[] element, int x, int y, int width, int height) {
        WidgetLayout.setX(element, x);
        WidgetLayout.setY(element, y);
        // insets: 0 - left, 1 - top, 2 - right, 3 - bottom
        int[] insets = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(element))];
        int innerWidth = width - insets[0] - insets[2];
        int innerHeight = height - insets[1] - insets[3];
        Object[][] children = WidgetLayout.getChildArray(element);

        // If the size has not changed, children keep their current sizes and are only moved,
        // packed left to right from the top-left inset; the element's own size is already right,
        // so it is not set.
        if (WidgetLayout.getWidth2(element) == width && WidgetLayout.getHeight2(element) == height) {
            int childX = x + insets[0];
            int childY = y + insets[1];

            for (int i = 0; i < children.length; i++) {
                int childWidth = WidgetLayout.getWidth2(children[i]);
                WidgetLayout.setBounds(children[i], childX, childY, childWidth, WidgetLayout.getHeight2(children[i]));
                childX += childWidth;
            }
            return;
        }

        // Total span is the number of equal column units; an element with no children gives 0, and
        // the integer division below then throws ArithmeticException.
        int totalSpan = 0;
        for (int i = 0; i < children.length; i++) {
            totalSpan += ((SingleChildLayout) children[i][WidgetLayout.HANDLER]).columnSpan;
        }

        // Integer division leaves any remainder unused at the right: inner width 100 with spans 1
        // and 2 gives a unit of 33 and widths 33 and 66, so 1 pixel is left over.
        int columnWidth = innerWidth / totalSpan;
        int childX = x + insets[0];

        for (int i = 0; i < children.length; i++) {
            int span = ((SingleChildLayout) children[i][WidgetLayout.HANDLER]).columnSpan;
            WidgetLayout.setBounds(children[i], childX, y + insets[1], columnWidth * span, innerHeight);
            childX += columnWidth * span;
        }

        WidgetLayout.setWidth(element, width);
        WidgetLayout.setHeight(element, height);
    }

    /**
     * columnWidths holds one width per grid column, and each child covers columnSpan consecutive
     * entries from the running column index. For example, widths {40,30,20} with spans 2 and 1
     * give children of 70 and 20.
     */
    public final void layoutSized(Object[] element, int x, int y, int[] columnWidths, int height) {
        WidgetLayout.setX(element, x);
        WidgetLayout.setY(element, y);
        int[] insets = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(element))];
        int totalWidth = 0;
        int innerHeight = height - insets[1] - insets[3];
        Object[][] children = WidgetLayout.getChildArray(element);
        int column = 0;
        int childX = x + insets[0];
        // maxHeight is reset on every call and ends as the tallest first grandchild plus the
        // vertical insets.
        maxHeight = 0;

        for (int i = 0; i < children.length; i++) {
            SingleChildLayout singlechildlayout = (SingleChildLayout) children[i][WidgetLayout.HANDLER];
            int childWidth = columnWidths[column];

            for (int span = 1; span < singlechildlayout.columnSpan; span++) {
                childWidth += columnWidths[column + span];
            }

            column += singlechildlayout.columnSpan;
            WidgetLayout.setBounds(children[i], childX, y + insets[1], childWidth, innerHeight);
            childX += childWidth;
            totalWidth += childWidth;
            maxHeight = Math.max(maxHeight, WidgetLayout.getHeight2(WidgetLayout.getChild(children[i], 0)) + (insets[1] + insets[3]));
        }

        WidgetLayout.setWidth(element, totalWidth + insets[0] + insets[2]);
        // The stored height is the height passed in, because the insets that were subtracted are
        // added back.
        WidgetLayout.setHeight(element, innerHeight + insets[1] + insets[3]);
    }
}

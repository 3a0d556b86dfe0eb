package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Image;

/**
 * A Barrel that draws the focused child at full size and each other image-type child shrunk to
 * scalePercent, centred in its own cell. Scaled copies for all of the parent's children are built
 * on first paint and dropped by setBounds. arrangeItems moves the starting point back along the
 * main axis before handing layout to Barrel.
 */
public final class ThumbnailLayout extends Barrel {
    /** Scale factor in percents. */
    private int scalePercent = 50;
    /** The scaled images are stored in this array. */
    private Image[] scaledImages = null;

    public ThumbnailLayout(Object[] children, String backgroundImageName, String wrap,
                           boolean vertical, int scalePercent, String focusLayer) {
        // Half the child count, rounded down, is passed to the superclass.
        super(children, WidgetLayout.getChildren(children).size() / 2, backgroundImageName, wrap,
              focusLayer, vertical);
        this.scalePercent = scalePercent;
    }

    // public methods
    public final void setBounds(Object[] widget, int x, int y, int width,
                                int height) {
        // invalidate cached images on resize
        super.setBounds(widget, x, y, width, height);
        // Dropped after the superclass resize, so the next paintItem rebuilds them.
        scaledImages = null;
    }

    // Barrel methods
    final void paintItem(Object[][] children, int no,
                         GraphicsContext gc) {
        Object[] child = children[no];
        // scale unfocused cell
        int scale = (no == currentIndex) ? 100 : scalePercent;
        // Cache slots follow child positions in the parent, and non-image children leave null
        // slots.
        if (scaledImages == null) {
            // rescale all images
            Object[] form = WidgetLayout.getParent(child);
            scaledImages = new Image[WidgetLayout.getChildren(form).size()];
            for (int i = 0; i < scaledImages.length; i++) {
                Object[] obj = WidgetLayout.getChild(form, i);
                if (isImageKind(obj)) {
                    Image image = WidgetLayout.getImage(obj);
                    // Integer division; e.g. an 80x60 image at 50 percent becomes 40x30.
                    int w = image.getWidth() * scalePercent / 100;
                    int h = image.getHeight() * scalePercent / 100;
                    scaledImages[i] = ImageCache.resizeImage(image, w, h);
                }
            }
        }
        // scale the image into temporary child
        if (scale == 100 || !isImageKind(child)) {
            WidgetLayout.render(child, gc);
        } else {
            Image image = WidgetLayout.getImage(child);
            int x = WidgetLayout.getX(child);
            int y = WidgetLayout.getY(child);
            try {
                // set scaled image
                Image scaledImage = scaledImages[no];
                // Centres the smaller image in the full cell; e.g. a cell 80 wide with an image 40
                // wide gives dx 20.
                int dx = (WidgetLayout.getWidth2(child) - scaledImage.getWidth()) / 2;
                int dy = (WidgetLayout.getHeight2(child) - scaledImage.getHeight()) / 2;
                WidgetLayout.setImage(child, scaledImage);
                WidgetLayout.setBounds(child, x + dx, y + dy, 1, 1);
                // render a scaled layout
                WidgetLayout.render(child, gc);
            } finally {
                // restore image & bounds
                WidgetLayout.setImage(child, image);
                // Restored in finally, so a failed render never leaves the widget holding the
                // scaled image or the shifted position.
                WidgetLayout.setBounds(child, x, y, 1, 1);
            }
        }
    }

    final void arrangeItems(int no, int x0, int y0,
                            Object[][] vec) {
        // center the focused item
        int[] borderSizes = WidgetLayout.borderInsets[WidgetLayout.unpackHigh(WidgetLayout.getFlags(items))];
        // Inner size without borders: insets 0 and 2 are horizontal, 1 and 3 vertical.
        int width = WidgetLayout.getWidth2(items) - borderSizes[0] - borderSizes[2];
        int height = WidgetLayout.getHeight2(items) - borderSizes[1] - borderSizes[3];
        // The starting point centres the focused item in that inner area.
        int x = WidgetLayout.getX(items) + width / 2 -
                WidgetLayout.getWidth2(vec[currentIndex]) / 2 + borderSizes[0];
        int y = WidgetLayout.getY(items) + height / 2 -
                WidgetLayout.getHeight2(vec[currentIndex]) / 2 + borderSizes[1];
        int itemCount = vec.length;

        // For 5 items, i runs over 0 and 1, so the sizes of vec[no] and vec[(no+1)%5] are
        // subtracted along the main axis.
        for (int i = 0; i < itemCount / 2; i++) {
            int index = (i + no) % itemCount;

            if (vertical) {
                y -= WidgetLayout.getHeight2(vec[index]);
            } else {
                x -= WidgetLayout.getWidth2(vec[index]);
            }
        }
        super.arrangeItems(no, x, y, vec);
    }

    ////////////////////////////// static stuff //////////////////////////////

    /** Check if this widget uses the image. */
    private static boolean isImageKind(Object[] widget) {
        switch (WidgetLayout.getType(widget)) {
        case WidgetLayout.T_IMAGE:
        case WidgetLayout.T_IMAGE2:
        case WidgetLayout.T_FRAMES:
            return true;
        default:
            return false;
        }
    }
}

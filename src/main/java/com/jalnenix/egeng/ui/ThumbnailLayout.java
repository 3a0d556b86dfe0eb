package com.jalnenix.egeng.ui;

import javax.microedition.lcdui.Image;

public final class ThumbnailLayout extends Barrel {
    /** Scale factor in percents. */
    private int scalePercent = 50;
    /** The scaled images are stored in this array. */
    private Image[] scaledImages = null;

    public ThumbnailLayout(Object[] children, String onSelect, String action,
                           boolean vertical, int scalePercent, String pad) {
        super(children, Engine.getChildren(children).size() / 2, onSelect, action,
              pad, vertical);
        this.scalePercent = scalePercent;
    }

    // public methods
    public final void setBounds(Object[] widget, int x, int y, int width,
                                int height) {
        // invalidate cached images on resize
        super.setBounds(widget, x, y, width, height);
        scaledImages = null;
    }

    // Barrel methods
    final void paintItem(Object[][] children, int no,
                         GraphicsContext gc) {
        Object[] child = children[no];
        // scale unfocused cell
        int scale = (no == currentIndex) ? 100 : scalePercent;
        if (scaledImages == null) {
            // rescale all images
            Object[] form = Engine.getParent(child);
            scaledImages = new Image[Engine.getChildren(form).size()];
            for (int i = 0; i < scaledImages.length; i++) {
                Object[] obj = Engine.getChild(form, i);
                if (isImageKind(obj)) {
                    Image image = Engine.getImage(obj);
                    int w = image.getWidth() * scalePercent / 100;
                    int h = image.getHeight() * scalePercent / 100;
                    scaledImages[i] = ImageCache.resizeImage(image, w, h);
                }
            }
        }
        // scale the image into temporary child
        if (scale == 100 || !isImageKind(child)) {
            Engine.render(child, gc);
        } else {
            Image image = Engine.getImage(child);
            int x = Engine.getX(child);
            int y = Engine.getY(child);
            try {
                // set scaled image
                Image scaledImage = scaledImages[no];
                int dx = (Engine.getWidth2(child) - scaledImage.getWidth()) / 2;
                int dy = (Engine.getHeight2(child) - scaledImage.getHeight()) / 2;
                Engine.setImage(child, scaledImage);
                Engine.setWidgetBounds(child, x + dx, y + dy, 1, 1);
                // render a scaled layout
                Engine.render(child, gc);
            } finally {
                // restore image & bounds
                Engine.setImage(child, image);
                Engine.setWidgetBounds(child, x, y, 1, 1);
            }
        }
    }

    final void arrangeItems(int no, int x0, int y0,
                            Object[][] vec) {
        // center the focused item
        int[] borderSizes = Engine.borderUpSizes[Engine.unpackHigh(Engine.getFlags(items))];
        int width = Engine.getWidth2(items) - borderSizes[0] - borderSizes[2];
        int height = Engine.getHeight2(items) - borderSizes[1] - borderSizes[3];
        int x = Engine.getX(items) + width / 2 -
                Engine.getWidth2(vec[currentIndex]) / 2 + borderSizes[0];
        int y = Engine.getY(items) + height / 2 -
                Engine.getHeight2(vec[currentIndex]) / 2 + borderSizes[1];
        int itemCount = vec.length;

        for (int i = 0; i < itemCount / 2; i++) {
            int index = (i + no) % itemCount;

            if (vertical) {
                y -= Engine.getHeight2(vec[index]);
            } else {
                x -= Engine.getWidth2(vec[index]);
            }
        }
        super.arrangeItems(no, x, y, vec);
    }

    ////////////////////////////// static stuff //////////////////////////////

    /** Check if this widget uses the image. */
    private static boolean isImageKind(Object[] widget) {
        switch (Engine.getType(widget)) {
        case 13:
        case 23:
        case 24:
            return true;
        default:
            return false;
        }
    }
}

// Stand-in for iText's Image: iText is AGPL and not used; this hands on to OpenPDF's
// com.lowagie.text.Image, which has the same calls. Only the members this app calls.
package com.itextpdf.text;

import java.io.IOException;

public class Image {
    public static final int ALIGN_CENTER = com.lowagie.text.Image.ALIGN_CENTER;
    public static final int ALIGN_TOP = com.lowagie.text.Image.ALIGN_TOP;

    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(String filename) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(filename));
    }

    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }

    public void scalePercent(float percent) {
        image.scalePercent(percent);
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }
}

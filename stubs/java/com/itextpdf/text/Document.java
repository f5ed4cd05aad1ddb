// Stand-in for iText's Document: iText is AGPL and not used; this hands on to OpenPDF's
// com.lowagie.text.Document, which has the same calls. Only the members this app calls.
package com.itextpdf.text;

public class Document {
    private final com.lowagie.text.Document document = new com.lowagie.text.Document();

    /** The OpenPDF document, for the stand-in PdfWriter. */
    public com.lowagie.text.Document delegate() {
        return document;
    }

    public void open() {
        document.open();
    }

    public void close() {
        document.close();
    }

    public boolean newPage() {
        return document.newPage();
    }

    public boolean add(Image image) {
        return document.add(image.image);
    }

    public com.lowagie.text.Rectangle getPageSize() {
        return document.getPageSize();
    }

    public float leftMargin() {
        return document.leftMargin();
    }

    public float rightMargin() {
        return document.rightMargin();
    }

    public float topMargin() {
        return document.topMargin();
    }

    public float bottomMargin() {
        return document.bottomMargin();
    }
}

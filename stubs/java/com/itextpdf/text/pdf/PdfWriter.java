// Stand-in for iText's PdfWriter: iText is AGPL and not used; this hands on to OpenPDF's
// com.lowagie.text.pdf.PdfWriter, which has the same calls. Only the members this app calls.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

import java.io.OutputStream;

public class PdfWriter {
    private final com.lowagie.text.pdf.PdfWriter writer;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter writer) {
        this.writer = writer;
    }

    public static PdfWriter getInstance(Document document, OutputStream os) {
        return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document.delegate(), os));
    }

    public void close() {
        writer.close();
    }
}

/*
 * Stores PDF documents as files named after their id in the document directory, and builds them
 * either by copying a byte stream or by laying out scanned page images with iText. Both factories
 * set the metadata first, because getContentFile derives the path from the id, so the id must be
 * known before the file is opened. Each factory returns null when its source is null and lets I/O
 * or iText exceptions reach the caller.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;

import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class PdfDocument extends Document {

    public PdfDocument() {
        super();
    }

    public PdfDocument(String mediCardCode, String type) {
        super(mediCardCode, type);
    }

    @Override
    public File getContentFile(Context context) {
        // The path depends on getId(), so changing the id later points at a different file; for
        // example, id 1700 maps to "1700.pdf" under getDocumentDir.
        return new File(getDocumentDir(context), getId() + ".pdf");
    }

    /**
     * Copies the stream into a new file and returns the document that describes it; the id is the
     * current time in milliseconds and is set before getContentFile is called.
     */
    public static PdfDocument from(Context context, String mediCardCode, String type, String name, InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return null;
        }
        if (!(inputStream instanceof BufferedInputStream)) {
            inputStream = new BufferedInputStream(inputStream);
        }
        PdfDocument pdfDocument = new PdfDocument(mediCardCode, type);
        pdfDocument.setId(String.valueOf(System.currentTimeMillis()));
        pdfDocument.setName(name);
        pdfDocument.setCreated(new Date());
        File contentFile = pdfDocument.getContentFile(context);
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(contentFile));
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            // Only the output stream is closed here; the input stream stays open for the caller.
            IOUtils.closeQuietly(outputStream);
        }
        return pdfDocument;
    }

    /**
     * Copies all metadata from the scanned document, including its id and send state, so the PDF
     * keeps the same id with a .pdf file name, then renders each page image on its own page.
     */
    public static PdfDocument from(Context context, ScannedDocument scannedDocument) throws Exception {
        if (scannedDocument == null) {
            return null;
        }
        com.itextpdf.text.Document document = new com.itextpdf.text.Document();
        PdfDocument pdfDocument = new PdfDocument();
        pdfDocument.setId(scannedDocument.getId());
        pdfDocument.setMediCardCode(scannedDocument.getMediCardCode());
        pdfDocument.setName(scannedDocument.getName());
        pdfDocument.setType(scannedDocument.getType());
        pdfDocument.setCreated(scannedDocument.getCreated());
        pdfDocument.setSentDate(scannedDocument.getSentDate());
        pdfDocument.setSentStatus(scannedDocument.getSentStatus());
        File contentFile = pdfDocument.getContentFile(context);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(contentFile));
        boolean nextPage = false;
        try {
            document.open();
            for (File pageFile : scannedDocument.getPageFiles(context)) {
                com.itextpdf.text.Image image = com.itextpdf.text.Image.getInstance(pageFile.getAbsolutePath());
                // Fit the image within the page margins, keeping its aspect ratio
                float scaler = Math.min(((document.getPageSize().getWidth() - document.leftMargin()
                        - document.rightMargin() - 0) / image.getWidth()) * 100,
                        ((document.getPageSize().getHeight() - document.topMargin()
                        - document.bottomMargin() - 0) / image.getHeight()) * 100);
                // For example, with a usable area of 500 by 700 points and a 1000 by 1000 image,
                // the ratios are 50 and 70 percent; the smaller value, 50, is applied so neither
                // side overflows.
                image.scalePercent(scaler);
                image.setAlignment(com.itextpdf.text.Image.ALIGN_CENTER | com.itextpdf.text.Image.ALIGN_TOP);
                // The first image goes on the page opened by open(); each later image starts a new
                // page first, so no blank page is left at the end.
                if (nextPage) {
                    document.newPage();
                } else {
                    nextPage = true;
                }
                document.add(image);
            }
        } finally {
            // Closing the document finishes the PDF even when a page fails, and the writer is
            // closed after it.
            document.close();
            writer.close();
        }
        return pdfDocument;
    }

}

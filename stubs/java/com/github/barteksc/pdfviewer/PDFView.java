// Stand-in for the barteksc PDF viewer (a PDF renderer, not rebuilt): only the members this app
// calls. load() reads the PDF with OpenPDF and keeps its page count (getPageCount, 0 when the PDF
// could not be read); no page is drawn.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(() -> getContext().getContentResolver().openInputStream(uri));
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> new FileInputStream(file));
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(() -> getContext().getAssets().open(assetName));
    }

    public int getPageCount() {
        return pageCount;
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    public class Configurator {
        private final Source source;

        private Configurator(Source source) {
            this.source = source;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public void load() {
            pageCount = 0;
            try (InputStream in = source.open()) {
                PdfReader reader = new PdfReader(in);
                pageCount = reader.getNumberOfPages();
                reader.close();
            } catch (IOException | RuntimeException e) {
                Log.e("PDFView", "cannot load the PDF", e);
            }
        }
    }
}

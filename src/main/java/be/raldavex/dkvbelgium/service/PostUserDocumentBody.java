/*
 * Streams a PDF document as one JSON object without holding it whole in memory: the document's own
 * JSON minus its closing brace, then a pdfPages flag and a one-element pages array holding the
 * file's base64 text, then the brace. Lengths are computed once, lazily, and only drive the
 * progress callbacks, as the reported body length is -1.
 */
package be.raldavex.dkvbelgium.service;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;

import retrofit.mime.TypedOutput;

public class PostUserDocumentBody implements TypedOutput, Serializable {
    private final Context context;
    private final PdfDocument pdfDocument;

    private String jsonDocument;
    private Long pdfBase64LengthInBytes;
    private Long lengthInBytes;
    private boolean initialized;

    private ProgressListener progressListener;

    public void setProgressListener(final ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface ProgressListener {
        void onProgress(int current, int max);
    }

    public PostUserDocumentBody(Context context, PdfDocument pdfDocument) {
        this.context = context;
        this.pdfDocument = pdfDocument;
    }

    @Override
    public String fileName() {
        return "document_" + pdfDocument.getMediCardCode() + "_" + pdfDocument.getId();
    }

    private void initializeVariablesUsedForStreaming() {
        // Runs once, so whichever of length and writeTo comes first, both use the same JSON string
        // and totals.
        if (initialized) {
            return;
        }

        try {
            jsonDocument = Utils.JSON.writeValueAsString(pdfDocument);
        } catch (IOException e) {
            throw new RuntimeException("unable to generate JSON from document", e);
        }

        // With a 100-character JSON and a 10-byte file, the total worked out below is 100 + 27 +
        // 16 + 2 = 145.
        final File contentFile = pdfDocument.getContentFile(context);

        // Pre-calculate length
        pdfBase64LengthInBytes = determineBase64CharacterCount(contentFile);
        // The JSON document, the 27-character ",\"pdfPages\":true,\"pages\":[\"" (see Step 2 below),
        // the base64-encoded content and the 2-character "\"]" (see Step 4 below)
        lengthInBytes = jsonDocument.length() + 0l + 27 + pdfBase64LengthInBytes + 2;

        // Set last, so an exception above leaves the flag false and the next call starts over.
        this.initialized = true;
    }

    @Override
    public long length() {
        initializeVariablesUsedForStreaming();

        // Force chunked transfer encoding
        return -1l;
    }

    private long determineBase64CharacterCount(File file) {
        // Four characters per three bytes, rounded up to whole groups of four: 10 bytes give 40 /
        // 3 = 13, plus 3 is 16, and clearing the low two bits keeps 16.
        return (int) file.length() * 4 / 3 + 3 & ~3;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        initializeVariablesUsedForStreaming();

        final OutputStream bout = new BufferedOutputStream(out, 8192);
        // current counts characters in the same units as the precomputed total, so once Step 5 is
        // done it equals max.
        final int max = lengthInBytes.intValue();
        int current = 0;

        // Step 1: write the document without its closing }
        bout.write(jsonDocument.substring(0, jsonDocument.length() - 1).getBytes("UTF-8"));
        current += jsonDocument.length() - 1;

        // Step 2: Write ,"pdfPages":true,"pages":["
        bout.write(",\"pdfPages\":true,\"pages\":[\"".getBytes("UTF-8")); // 27 characters
        current += 27;

        if (progressListener != null) {
            progressListener.onProgress(current, max);
        }

        // Step 3: Base64 encode the content file
        final FileInputStream fileInputStream = new FileInputStream(pdfDocument.getContentFile(context));

        try {
            // NO_WRAP keeps the base64 on one line, since a raw newline is not allowed inside a
            // JSON string.
            Base64OutputStream base64OutputStream = new Base64OutputStream(bout, Base64.NO_WRAP | Base64.NO_CLOSE);
            IOUtils.copy(fileInputStream, base64OutputStream);
            // Closing writes the last partial block; NO_CLOSE keeps bout open.
            base64OutputStream.close();
        } finally {
            // Closed whether or not copying succeeds; bout stays open for the remaining steps.
            IOUtils.closeQuietly(fileInputStream);
        }

        current += pdfBase64LengthInBytes;

        // Step 4: Close the base64 encoded characters, append "]
        bout.write("\"]".getBytes("UTF-8")); // 2 characters
        current += 2;

        // Step 5: suffix with the closing }
        bout.write(jsonDocument.substring(jsonDocument.length() - 1).getBytes("UTF-8"));
        current += 1;

        if (progressListener != null) {
            progressListener.onProgress(current, max);
        }

        // Flushing sends the buffered tail on before the final callback reports completion.
        bout.flush();

        if (progressListener != null) {
            progressListener.onProgress(max, max);
        }
    }

    @Override
    public String mimeType() {
        return "application/json";
    }
}

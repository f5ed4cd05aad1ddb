// Replacement of the insurer's REST server, which can't be had here: a document received at
// POST /user/{id}/document. Its PDF is kept as a file in the server's storage folder.
package be.raldavex.dkvbelgium.stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class StubDocument {
    private final String userId;
    private final JsonObject fields;
    private final Path pdfFile;

    StubDocument(String userId, JsonObject fields, Path pdfFile) {
        this.userId = userId;
        this.fields = fields;
        this.pdfFile = pdfFile;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The document's JSON as the app sent it, without "pages" (id, medicardCode, name, type,
     * created, sentDate, sentStatus, pdfPages...).
     */
    public JsonObject getFields() {
        return fields.deepCopy();
    }

    public String getId() {
        return string("id");
    }

    public String getMedicardCode() {
        return string("medicardCode");
    }

    public String getName() {
        return string("name");
    }

    public String getType() {
        return string("type");
    }

    public Path getPdfFile() {
        return pdfFile;
    }

    public byte[] getPdf() throws IOException {
        return Files.readAllBytes(pdfFile);
    }

    private String string(String name) {
        return fields.has(name) && fields.get(name).isJsonPrimitive() ? fields.get(name).getAsString() : null;
    }
}

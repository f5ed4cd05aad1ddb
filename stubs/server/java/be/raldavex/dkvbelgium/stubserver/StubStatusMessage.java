// Replacement of the insurer's REST server, which can't be had here: the status message it serves at
// GET /statusMessage, with the public fields of the app's StatusMessage (title and text in Dutch,
// French, German and English).
package be.raldavex.dkvbelgium.stubserver;

public class StubStatusMessage {
    public String titleNl;
    public String titleFr;
    public String titleDe;
    public String titleEn;
    public String textNl;
    public String textFr;
    public String textDe;
    public String textEn;
}

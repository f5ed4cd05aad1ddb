/*
 * Holds one title and one text in each of four languages as public fields, with no behaviour of
 * its own.
 */
package be.raldavex.dkvbelgium;

public class StatusMessage {
    public String titleNl;
    public String titleFr;
    public String titleDe;
    public String titleEn;
    public String textNl;
    public String textFr;
    public String textDe;
    public String textEn;
}

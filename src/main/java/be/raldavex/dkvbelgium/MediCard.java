/*
 * Represents a member's medical card as a serializable bean holding holder names, card codes,
 * emergency health details, and card and assistance types. Display helpers derive a holder name
 * with fallbacks and a dashed form of 14-digit card codes. A static helper encodes a code as a
 * Code 128 barcode bitmap with ZXing. Equality and hashing use the code alone, so two cards with
 * the same code count as the same card. A static SAMPLE instance carries a demo code and name.
 */
package be.raldavex.dkvbelgium;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class MediCard implements Serializable {

    private String name;
    private String code;
    private AssistanceType assistanceType;
    private CardType cardType;
    private boolean mainCard;
    private String email;
    private String dateOfBirth;
    private String bloodType;
    private String weightKg;
    private String heightCm;
    private String allergy;
    private String dailyMedication;
    private String doctorName;
    private String doctorPhone;
    private String familyPhone;
    private String firstName;
    private String lastName;
    private String newCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to name only when both the first and last names are blank. Otherwise it joins
     * them, treating null as empty text, and trims, so a first name of Ann with no last name gives
     * Ann.
     */
    public String getNullSafeName() {
        if (Utils.isBlank(firstName) && Utils.isBlank(lastName)) {
            return name;
        }
        return (StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName)).trim();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFormattedCode() {
        return formatCode(code);
    }

    public String getNewCode() {
        return newCode;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public String getFormattedNewCode() {
        return formatCode(newCode);
    }

    /**
     * Strips every non-digit, then adds dashes only to a 14-digit result: 12345678901234 becomes
     * 123456789012-34 after the insert at 12, and 1234-56789012-34 after the insert at 4. Other
     * lengths come back as bare digits, and null stays null.
     */
    private static String formatCode(String code) {
        if (code == null) {
            return null;
        }
        // sanitize
        code = code.replaceAll("\\D+", "");
        if (code.length() != 14) {
            return code;
        }
        final StringBuilder sb = new StringBuilder(code);
        // Inserting at the higher index first keeps the lower index valid, since an insert shifts
        // only later characters.
        sb.insert(12, '-');
        sb.insert(4, '-');
        return sb.toString();
    }

    public boolean isMainCard() {
        return mainCard;
    }

    public void setMainCard(boolean mainCard) {
        this.mainCard = mainCard;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getWeightKg() {
        return weightKg;
    }

    public void setWeightKg(String weightKg) {
        this.weightKg = weightKg;
    }

    public String getHeightCm() {
        return heightCm;
    }

    public void setHeightCm(String heightCm) {
        this.heightCm = heightCm;
    }

    public String getAllergy() {
        return allergy;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }

    public String getDailyMedication() {
        return dailyMedication;
    }

    public void setDailyMedication(String dailyMedication) {
        this.dailyMedication = dailyMedication;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorPhone() {
        return doctorPhone;
    }

    public void setDoctorPhone(String doctorPhone) {
        this.doctorPhone = doctorPhone;
    }

    public String getFamilyPhone() {
        return familyPhone;
    }

    public void setFamilyPhone(String familyPhone) {
        this.familyPhone = familyPhone;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public AssistanceType getAssistanceType() {
        return assistanceType;
    }

    public void setAssistanceType(AssistanceType assistanceType) {
        this.assistanceType = assistanceType;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNullSafeFirstName() {
        // Unlike getNullSafeName, this ignores lastName: any non-blank first name wins, and
        // otherwise the full name field is returned.
        return !Utils.isBlank(firstName) ? firstName : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediCard mediCard = (MediCard) o;

        // Only code is compared; two null codes count as equal, which matches hashCode returning 0
        // for a null code.
        return code != null ? code.equals(mediCard.code) : mediCard.code == null;

    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    public enum AssistanceType {
        GENERALI,
        DKV;
    }

    public enum CardType {
        MEDI_CARD,
        ASSUR_PHARMA;
    }

    public static final MediCard SAMPLE = new MediCard();

    static {
        SAMPLE.setCode("12345678901234");
        SAMPLE.setName("John Dupont");
    }

    /**
     * Logs and returns null when ZXing cannot encode the code. The bitmap takes its size from the
     * returned matrix rather than from the requested width and height.
     */
    public static Bitmap createBarcodeImageFromCode(final String code, int width, int height) {
        final Code128Writer barcodeWriter = new Code128Writer();
        final BitMatrix bitMatrix;
        try {
            bitMatrix = barcodeWriter.encode(code, BarcodeFormat.CODE_128, width, height);
        } catch (WriterException ex) {
            Log.e("MediCards", "Unable to encode barcode " + code + " into image", ex);
            return null;
        }
        final int imageWidth = bitMatrix.getWidth();
        final int imageHeight = bitMatrix.getHeight();
        final int[] pixels = new int[imageWidth * imageHeight];
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // Fills pixels row by row: with an image width of 200, module (3, 1) lands at
                // index 203. Set modules become black and the rest white.
                pixels[y * imageWidth + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        final Bitmap barcodeBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        barcodeBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        return barcodeBitmap;
    }

}

// Replacement of the insurer's REST server, which can't be had here: a medicard as it keeps and sends
// it. The field names are those of the app's MediCard, so Gson on both sides maps them one to one;
// the two enums travel as their names (assistanceType DKV or GENERALI, cardType MEDI_CARD or
// ASSUR_PHARMA).
package be.raldavex.dkvbelgium.stubserver;

public class StubMediCard {
    String name;
    String code;
    String assistanceType;
    String cardType;
    boolean mainCard;
    String email;
    String dateOfBirth;
    String bloodType;
    String weightKg;
    String heightCm;
    String allergy;
    String dailyMedication;
    String doctorName;
    String doctorPhone;
    String familyPhone;
    String firstName;
    String lastName;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getAssistanceType() {
        return assistanceType;
    }

    public String getCardType() {
        return cardType;
    }

    public boolean isMainCard() {
        return mainCard;
    }

    public String getEmail() {
        return email;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getBloodType() {
        return bloodType;
    }

    public String getHeightCm() {
        return heightCm;
    }

    public String getWeightKg() {
        return weightKg;
    }

    public String getAllergy() {
        return allergy;
    }

    public String getDailyMedication() {
        return dailyMedication;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getDoctorPhone() {
        return doctorPhone;
    }

    public String getFamilyPhone() {
        return familyPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}

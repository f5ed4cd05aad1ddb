/*
 * Gathers the data of one card to be sent to the server, filled in field by field through setters
 * only. Any text field the caller never sets stays null. mainCard always has a value because it is
 * a primitive.
 */
package be.raldavex.dkvbelgium.service;

/**
 * A card to add or update; Gson writes each field under its own name. newCode carries a changed
 * card code, code the one the server knows.
 */
public class PostUserMedicardBody {
    private String code;
    private String newCode;
    /**
     * A primitive, so it is false until set and, unlike the text fields, is never left out as
     * null.
     */
    private boolean mainCard;
    private String firstName;
    private String lastName;
    private String email;
    private String dateOfBirth;
    private String bloodType;
    /**
     * Height and weight are held as text, so the caller chooses their formatting and nothing here
     * checks that they are numbers.
     */
    private String heightCm;
    private String weightKg;
    private String allergy;
    private String dailyMedication;
    private String doctorName;
    private String doctorPhone;
    private String familyPhone;

    public void setCode(String code) {
        this.code = code;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public void setMainCard(boolean mainCard) {
        this.mainCard = mainCard;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public void setHeightCm(String heightCm) {
        this.heightCm = heightCm;
    }

    public void setWeightKg(String weightKg) {
        this.weightKg = weightKg;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }

    public void setDailyMedication(String dailyMedication) {
        this.dailyMedication = dailyMedication;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setDoctorPhone(String doctorPhone) {
        this.doctorPhone = doctorPhone;
    }

    public void setFamilyPhone(String familyPhone) {
        this.familyPhone = familyPhone;
    }
}

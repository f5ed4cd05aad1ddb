/*
 * JSON body for the forgot-account call, carrying a medicard code and a date of birth as plain
 * strings that Gson writes by field name.
 */
package be.raldavex.dkvbelgium.service;

public class PostUserForgotAccountBody {
    private String medicardCode;
    private String dateOfBirth;

    public String getMedicardCode() {
        return medicardCode;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setMedicardCode(String medicardCode) {
        this.medicardCode = medicardCode;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }
}

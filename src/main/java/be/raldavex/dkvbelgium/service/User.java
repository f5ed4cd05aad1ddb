/*
 * Holds one user's account, profile and cards as plain fields with no checks, so each setter
 * stores what it is given as is. Being Serializable, every field type must be serializable too,
 * including each MediCard in the list. No serialVersionUID is declared, so adding, removing or
 * retyping a field changes the computed one. An instance saved before such a change then fails to
 * read back.
 */
package be.raldavex.dkvbelgium.service;

import be.raldavex.dkvbelgium.MediCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user as the server sends and receives it. Gson maps each field to the JSON property of the
 * same name. Serializable, so it can travel as an intent extra and in saved state.
 */
public class User implements Serializable {

    private String id;
    private String userName;
    /**
     * Not transient, so the password goes along whenever the object is serialized into an intent
     * extra or saved state.
     */
    private String password;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * yyyyMMdd.
     */
    private String dateOfBirth;
    private String doctorName;
    private String doctorPhone;
    private String emergencyPhone;
    private String pictureUrl;
    /**
     * A primitive, so it reads as false whenever it was never set.
     */
    private boolean emailConfirmationPending;
    /**
     * Never null on a new instance, so callers can add a card at once.
     */
    private List<MediCard> medicards = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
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

    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public void setEmergencyPhone(String emergencyPhone) {
        this.emergencyPhone = emergencyPhone;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean isEmailConfirmationPending() {
        return emailConfirmationPending;
    }

    public void setEmailConfirmationPending(boolean emailConfirmationPending) {
        this.emailConfirmationPending = emailConfirmationPending;
    }

    /**
     * Returns the held list itself, not a copy, so adding or removing a card through it changes
     * this user.
     */
    public List<MediCard> getMedicards() {
        return medicards;
    }

    /**
     * Stores the given list as is, null included, so after a null here getMedicards returns null
     * despite the starting empty list.
     */
    public void setMedicards(List<MediCard> medicards) {
        this.medicards = medicards;
    }
}

package be.raldavex.dkvbelgium;

import be.raldavex.dkvbelgium.service.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as the app keeps it on the device (see UserManager). Besides the server's
 * fields it holds the password, which signs every request, and whether the registration still
 * waits for confirmation.
 */
public class DKVUser implements Serializable {

    private String id;
    private String userName;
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
    private boolean emailConfirmationPending;
    private boolean pendingRegistrationConfirmation;
    private List<MediCard> medicards = new ArrayList<>();

    /**
     * Copies every field of the server's user, the password included (it is null in a login
     * response, so callers set it afterwards). A missing card list becomes an empty one.
     */
    public void populateFrom(User user) {
        id = user.getId();
        userName = user.getUserName();
        password = user.getPassword();
        email = user.getEmail();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        dateOfBirth = user.getDateOfBirth();
        doctorName = user.getDoctorName();
        doctorPhone = user.getDoctorPhone();
        emergencyPhone = user.getEmergencyPhone();
        pictureUrl = user.getPictureUrl();
        emailConfirmationPending = user.isEmailConfirmationPending();
        medicards = user.getMedicards() == null ? new ArrayList<>() : new ArrayList<>(user.getMedicards());
    }

    /**
     * The server's view of this user, with the password, e.g. for logging in again from the
     * confirmation screen.
     */
    public User toUser() {
        User user = new User();
        user.setId(id);
        user.setUserName(userName);
        user.setPassword(password);
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setDateOfBirth(dateOfBirth);
        user.setDoctorName(doctorName);
        user.setDoctorPhone(doctorPhone);
        user.setEmergencyPhone(emergencyPhone);
        user.setPictureUrl(pictureUrl);
        user.setEmailConfirmationPending(emailConfirmationPending);
        user.setMedicards(new ArrayList<>(medicards));
        return user;
    }

    public String getId() {
        return id;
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

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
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

    public boolean isPendingRegistrationConfirmation() {
        return pendingRegistrationConfirmation;
    }

    public void setPendingRegistrationConfirmation(boolean pendingRegistrationConfirmation) {
        this.pendingRegistrationConfirmation = pendingRegistrationConfirmation;
    }

    /**
     * The live list: changes to it are stored by the next UserManager.update.
     */
    public List<MediCard> getMedicards() {
        return medicards;
    }

    /**
     * The first card marked as main card, or null when there is none.
     */
    public MediCard getMainMediCard() {
        for (MediCard mediCard : medicards) {
            if (mediCard.isMainCard()) {
                return mediCard;
            }
        }
        return null;
    }
}

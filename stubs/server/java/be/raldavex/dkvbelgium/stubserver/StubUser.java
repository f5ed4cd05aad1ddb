// Replacement of the insurer's REST server, which can't be had here: a user account it keeps. Gson
// writes it as the app's service.User reads it (the login response); the password and the
// confirmation code are transient, so they never leave the server.
package be.raldavex.dkvbelgium.stubserver;

import java.util.ArrayList;
import java.util.List;

public class StubUser {
    String id;
    String userName;
    transient String password;
    String email;
    String firstName;
    String lastName;
    String dateOfBirth;
    String doctorName;
    String doctorPhone;
    String emergencyPhone;
    String pictureUrl;
    boolean emailConfirmationPending;
    List<StubMediCard> medicards = new ArrayList<>();
    transient String confirmationCode;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean isEmailConfirmationPending() {
        return emailConfirmationPending;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public List<StubMediCard> getMedicards() {
        return new ArrayList<>(medicards);
    }

    StubMediCard card(String code) {
        for (StubMediCard card : medicards) {
            if (card.code != null && card.code.equals(code)) {
                return card;
            }
        }
        return null;
    }
}

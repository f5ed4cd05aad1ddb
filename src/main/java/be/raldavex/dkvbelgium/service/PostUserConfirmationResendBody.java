package be.raldavex.dkvbelgium.service;

/**
 * Gson writes these as email and userName.
 */
public class PostUserConfirmationResendBody {
    private String email;
    private String userName;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

package be.raldavex.dkvbelgium.service;

/**
 * Gson writes the user name as userName.
 */
public class PostUserForgotPasswordBody {
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

package be.raldavex.dkvbelgium.service;

/**
 * The fields of User plus the current password, which the server checks when the password
 * changes. Fields left null are not written by Gson.
 */
public class PutUserRegistrationBody extends User {
    private String oldPassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}

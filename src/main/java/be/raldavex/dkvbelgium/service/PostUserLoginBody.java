/*
 * Carries the user name and password for a login request; the password is the only field that can
 * be read back.
 */
package be.raldavex.dkvbelgium.service;

/**
 * Gson writes these as userName and password.
 */
public class PostUserLoginBody {
    private String userName;
    private String password;

    public String getPassword() {
        return password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

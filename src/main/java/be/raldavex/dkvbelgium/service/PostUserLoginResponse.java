/*
 * Login reply; it adds nothing to User, whose fields Gson fills.
 */
package be.raldavex.dkvbelgium.service;

public class PostUserLoginResponse extends User {
}

/*
 * Registration body; it adds nothing to User and is sent as User's JSON form.
 */
package be.raldavex.dkvbelgium.service;

public class PostUserRegistrationBody extends User {
}

package be.raldavex.dkvbelgium.service;

/**
 * The confirmation code for POST /user/{id}/confirm. Nothing in the app sends it yet.
 */
public class PostUserConfirmationBody {
    private String code;
}

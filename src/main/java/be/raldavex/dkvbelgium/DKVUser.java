package be.raldavex.dkvbelgium;

import be.raldavex.dkvbelgium.service.User;

import java.util.ArrayList;

/**
 * The signed-in user as the app keeps it on the device (see UserManager). Besides the server's
 * fields it holds the password, which signs every request, and whether the registration still
 * waits for confirmation.
 */
public class DKVUser extends User {

    private boolean pendingRegistrationConfirmation;

    /**
     * Copies every field of the server's user, the password included (it is null in a login
     * response, so callers set it afterwards). A missing card list becomes an empty one.
     */
    public void populateFrom(User user) {
        copy(user, this);
        setMedicards(user.getMedicards() == null ? new ArrayList<>() : new ArrayList<>(user.getMedicards()));
    }

    /**
     * The server's view of this user, with the password, e.g. for logging in again from the
     * confirmation screen.
     */
    public User toUser() {
        User user = new User();
        copy(this, user);
        user.setMedicards(new ArrayList<>(getMedicards()));
        return user;
    }

    private static void copy(User from, User to) {
        to.setId(from.getId());
        to.setUserName(from.getUserName());
        to.setPassword(from.getPassword());
        to.setEmail(from.getEmail());
        to.setFirstName(from.getFirstName());
        to.setLastName(from.getLastName());
        to.setDateOfBirth(from.getDateOfBirth());
        to.setDoctorName(from.getDoctorName());
        to.setDoctorPhone(from.getDoctorPhone());
        to.setEmergencyPhone(from.getEmergencyPhone());
        to.setPictureUrl(from.getPictureUrl());
        to.setEmailConfirmationPending(from.isEmailConfirmationPending());
    }

    public boolean isPendingRegistrationConfirmation() {
        return pendingRegistrationConfirmation;
    }

    public void setPendingRegistrationConfirmation(boolean pendingRegistrationConfirmation) {
        this.pendingRegistrationConfirmation = pendingRegistrationConfirmation;
    }

    /**
     * The first card marked as main card, or null when there is none. The card list is the live
     * one: changes to it are stored by the next UserManager.update.
     */
    public MediCard getMainMediCard() {
        for (MediCard mediCard : getMedicards()) {
            if (mediCard.isMainCard()) {
                return mediCard;
            }
        }
        return null;
    }
}

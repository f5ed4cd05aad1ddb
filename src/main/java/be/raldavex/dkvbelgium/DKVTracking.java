/*
 * Reports app usage to two services: Intercom receives user identity, profile attributes and named
 * events, while a Google Analytics tracker receives screen views. The tracker is built once in the
 * constructor from the global_tracker configuration and reused for every screen hit. registerUser
 * identifies the user first and then pushes their attributes. The log methods each send a fixed
 * event name, some with a one-entry metadata map.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class DKVTracking {

    /**
     * Shared by every logActivateApplication call; its screen name is mutable state that persists
     * between hits.
     */
    private final Tracker tracker;

    DKVTracking(Context context) {
        this.tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
    }

    /**
     * Null users and users still awaiting registration confirmation are skipped entirely.
     * Otherwise the user id is registered with Intercom before logUserInfo runs, so the attribute
     * update follows the identification.
     */
    void registerUser(DKVUser user) {
        if (user == null || user.isPendingRegistrationConfirmation()) {
            return;
        }
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(user.getId()));
        logUserInfo(user);
    }

    /**
     * The display name joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann
     * Lee", and a null part is printed as "null". The custom attributes always hold the username.
     * They hold a medicard code only when the list is non-null and non-empty, and then only the
     * first card's code.
     */
    private void logUserInfo(DKVUser user) {
        Map<String, Object> customAttributes = new HashMap<>();
        customAttributes.put("username", user.getUserName());

        if (user.getMedicards() != null && !user.getMedicards().isEmpty()) {
            customAttributes.put("mediCard", user.getMedicards().get(0).getCode());
        }

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("name", user.getFirstName() + " " + user.getLastName());
        userInfo.put("email", user.getEmail());
        userInfo.put("custom_attributes", customAttributes);

        Intercom.client().updateUser(userInfo);
    }

    public void logOpenScreen(String screen) {
        Intercom.client().logEvent("Opened " + screen);
    }

    public void logRejectDocumentPage() {
        Intercom.client().logEvent("Rejected Document Page");
    }

    public void logAcceptDocumentPage() {
        Intercom.client().logEvent("Accepted Document Page");
    }

    public void logAcceptImage() {
        Intercom.client().logEvent("Accepted Document Image");
    }

    public void logDeleteImage() {
        Intercom.client().logEvent("Deleted Document Image");
    }

    public void logSendDocument(String type) {
        Intercom.client().logEvent("Sending Document", Collections.singletonMap("name", type));
    }

    /**
     * Reduces the throwable to a message: null stays null, a SpiceException goes through
     * Utils.getErrorMessage, and any other throwable uses getMessage. The private overload then
     * turns a null message into "no message", so the event always carries an error value.
     */
    public void logErrorSendingDocument(Throwable error) {
        logErrorSendingDocument(error == null ? null : error instanceof SpiceException
            ? Utils.getErrorMessage((SpiceException) error)
            : error.getMessage());
    }

    private void logErrorSendingDocument(String error) {
        if (error == null) {
            error = "no message";
        }
        Intercom.client().logEvent("Error Sending Document", Collections.singletonMap("error", error));
    }

    public void logDocumentSent() {
        Intercom.client().logEvent("Document Sent");
    }

    /**
     * Synchronized because the screen name is set on the shared tracker and then read by the send.
     * Without the lock, two activities could interleave and one hit could carry the other's name.
     * The name used is the activity's simple class name.
     */
    synchronized void logActivateApplication(Activity activity) {
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}

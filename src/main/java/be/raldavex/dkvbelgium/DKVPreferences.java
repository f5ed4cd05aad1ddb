/*
 * Declares app-wide settings kept in the default shared preferences. Each method becomes a typed
 * field whose default comes from its annotation. The two string settings have no annotation, and
 * their implementation falls back to an empty string.
 */
package be.raldavex.dkvbelgium;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface DKVPreferences {

    String language();

    /**
     * screenIndex defaults to 0 and calendarId to -1 when nothing is stored.
     */
    @DefaultInt(0)
    int screenIndex();

    @DefaultLong(-1)
    long calendarId();

    /**
     * A fresh install therefore has PIN lock and fingerprint unlock enabled while pinCodeSet is
     * false.
     */
    @DefaultBoolean(true)
    boolean pinLockEnabled();

    @DefaultBoolean(true)
    boolean fingerprintUnlockEnabled();

    @DefaultBoolean(false)
    boolean pinCodeSet();

    /**
     * Automatic upload defaults to on, and both cloud targets default to off.
     */
    @DefaultBoolean(true)
    boolean automaticUploadEnabled();

    @DefaultBoolean(false)
    boolean dropboxUploadEnabled();

    @DefaultBoolean(false)
    boolean googleDriveUploadEnabled();

    String dropboxOauth2Token();
}

/*
 * Holds the app-wide PIN lock from the Lollipin library and keeps it in step with the stored
 * preferences. The constructor probes for fingerprint hardware once. afterInject needs preferences
 * already injected: it registers the lock screen, exempts the splash, login, account-creation and
 * lock screens, and applies the saved fingerprint and enabled flags. The enable and disable
 * methods change the live lock and the saved flag together, so the setting survives restarts.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class AppLockManager {

    @Pref
    DKVPreferences_ preferences;

    private final Context context;
    private final LockManager<PinLockActivity_> lockManager;
    private AppLock lock;
    private boolean fingerprintHardwarePresent;

    AppLockManager(Context context) {
        this.context = context;
        this.lockManager = LockManager.getInstance();

        // The fingerprint API exists only from API 23. Before that, and whenever the probe throws,
        // the hardware counts as absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fingerprintHardwarePresent = false;
        } else {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            try {
                fingerprintHardwarePresent = fingerprintManager.isHardwareDetected();
            } catch (Exception e) {
                fingerprintHardwarePresent = false;
            }
        }
    }

    @AfterInject
    void afterInject() {
        lockManager.enableAppLock(context, PinLockActivity_.class);
        lock = lockManager.getAppLock();
        lock.setLogoId(R.drawable.pincode_logo);
        lock.addIgnoredActivity(PinLockActivity_.class);
        lock.addIgnoredActivity(SplashActivity_.class);
        lock.addIgnoredActivity(LoginActivity_.class);
        lock.addIgnoredActivity(CreateAccountActivity_.class);
        lock.addIgnoredActivity(CreateAccountConfirmationActivity_.class);
        lock.setFingerprintAuthEnabled(isFingerprintEnabled());
        lock.setTimeout(10 * 60 * 1000); // 10 minutes
        lock.setOnlyBackgroundTimeout(true);
        lock.setShouldShowForgot(true);
        // Restores the state saved by enableLock or disableLock on an earlier run.
        if (isLockEnabled()) {
            lock.enable();
        } else {
            lock.disable();
        }
    }

    boolean isLockEnabled() {
        return preferences.pinLockEnabled().get();
    }

    boolean isFingerprintEnabled() {
        return preferences.fingerprintUnlockEnabled().get();
    }

    boolean isFingerprintHardwarePresent() {
        return fingerprintHardwarePresent;
    }

    void enableLock() {
        lock.enable();
        preferences.edit().pinLockEnabled().put(true).apply();
    }

    void disableLock() {
        lock.disable();
        preferences.edit().pinLockEnabled().put(false).apply();
    }

    void enableFingerprint(boolean enabled) {
        lock.setFingerprintAuthEnabled(enabled);
        preferences.edit().fingerprintUnlockEnabled().put(enabled).apply();
    }

    /**
     * Setup is required when the library has no passcode stored or the app's own pinCodeSet flag
     * is false, so clearing either one forces a new PIN.
     */
    boolean isPinSetupRequired() {
        return !lock.isPasscodeSet() || !preferences.pinCodeSet().get();
    }

}

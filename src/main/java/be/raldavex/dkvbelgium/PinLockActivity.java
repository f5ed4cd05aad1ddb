/*
 * PIN lock screen built on the lollipin AppLockActivity; it uses a six-digit PIN and records in
 * preferences whether a PIN is set. If the user forgets the PIN and confirms, the flag is cleared,
 * the user data is cleared and the login screen opens.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class PinLockActivity extends AppLockActivity {

    @Pref
    DKVPreferences_ preferences;
    @Bean
    UserManager userManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStepTextView.setGravity(Gravity.CENTER);
    }

    @Override
    public void showForgotDialog() {
        new AlertDialog.Builder(PinLockActivity.this, R.style.DKVDialogTheme)
                .setMessage(R.string.pin_lock_forgot_code)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The flag is cleared and the user manager emptied before login starts;
                    // CLEAR_TOP with NEW_TASK removes activities above an existing login screen,
                    // and finish() closes the lock screen.
                    preferences.edit().pinCodeSet().put(false).apply();
                    userManager.clear();
                    LoginActivity_.intent(PinLockActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    finish();
                })
                .show();
    }

    @Override
    public void onPinFailure(int attempts) {
        Log.i("XXX", "pin failure "+attempts);
    }

    @Override
    public void onPinSuccess(int attempts) {
        Log.i("XXX", "pin success "+attempts);
        // A successful entry marks the PIN as set; showForgotDialog is the place that resets it.
        preferences.edit().pinCodeSet().put(true).apply();
    }

    @Override
    public int getPinLength() {
        // The lock screen expects entries of exactly this many digits.
        return 6;
    }

}

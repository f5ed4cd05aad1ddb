/*
 * Settings screen with two switches for the app lock, one for the PIN lock and one for fingerprint
 * unlock. Each onStart reads the switch states back from AppLockManager, and each click writes the
 * change to it. The fingerprint switch can only be used while the lock is on, and it is hidden on
 * devices without fingerprint hardware.
 */
package be.raldavex.dkvbelgium;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.lock_settings)
public class LockSettingsActivity extends DKVActivity {

    @Bean
    AppLockManager lockManager;

    @ViewById
    Switch pinCodeEnabledSwitch;
    @ViewById
    Switch fingerprintEnabledSwitch;

    @ViewById
    Toolbar toolbar;

    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon behaves like the up action.
        toolbar.setNavigationOnClickListener(v -> onNavigateUp());
        getSupportActionBar().setTitle(R.string.lock_settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshing here rather than in afterViews makes the switches show lock changes made
        // while this screen was stopped.
        refreshSwitches();
    }

    private void refreshSwitches(){
        pinCodeEnabledSwitch.setChecked(lockManager.isLockEnabled());
        fingerprintEnabledSwitch.setChecked(lockManager.isFingerprintEnabled());
        fingerprintEnabledSwitch.setEnabled(lockManager.isLockEnabled());

        fingerprintEnabledSwitch.setVisibility(lockManager.isFingerprintHardwarePresent() ? View.VISIBLE : View.GONE);
    }

    @Click
    void pinCodeEnabledSwitchClick() {
        // At click time isChecked already holds the new state, because the Switch toggles itself
        // before its click listener runs.
        if (pinCodeEnabledSwitch.isChecked()) {
            lockManager.enableLock();
            fingerprintEnabledSwitch.setEnabled(true);
            Toast.makeText(this, R.string.pin_lock_activated, Toast.LENGTH_SHORT).show();
        } else {
            // Turning the lock off only greys out the fingerprint switch; its checked state and
            // the manager's fingerprint setting are not changed here.
            lockManager.disableLock();
            fingerprintEnabledSwitch.setEnabled(false);
            Toast.makeText(this, R.string.pin_lock_deactivated, Toast.LENGTH_SHORT).show();
        }
    }

    @Click
    void fingerprintEnabledSwitchClick() {
        lockManager.enableFingerprint(fingerprintEnabledSwitch.isChecked());
    }
}

/*
 * A base activity that combines the PIN-lock activity base, per-activity locale switching through
 * LocalizationDelegate, event bus registration and a RoboSpice request manager. The bus and the
 * delegate are set up in onCreate. The request manager runs from onStart to onStop, and onStart
 * also applies the stored language. The bus is released in onDestroy. Permission-denied handlers
 * show rationale dialogs. The locale and dialog callbacks are empty defaults that subclasses may
 * override. The annotated fields are filled by an injecting subclass before this onCreate runs.
 */
package be.raldavex.dkvbelgium;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import be.raldavex.dkvbelgium.service.DKVSpiceService;

import com.akexorcist.localizationactivity.LocalizationDelegate;
import com.akexorcist.localizationactivity.OnLocaleChangedListener;
import com.github.orangegangsters.lollipin.lib.PinCompatActivity;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.octo.android.robospice.SpiceManager;

import java.util.Locale;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

import permissions.dispatcher.OnPermissionDenied;

@EActivity
public abstract class DKVActivity extends PinCompatActivity implements AlertDialogFragment.Callback, OnLocaleChangedListener {

    /**
     * Distinct ids let the AlertDialogFragment callbacks tell which denial dialog was tapped.
     */
    private static final int DIALOG_TAG_CAMERA_PERMISSION_DENIED = 9000;
    private static final int DIALOG_TAG_PHONE_PERMISSION_DENIED = 9001;
    private static final int DIALOG_TAG_LOCATION_PERMISSION_DENIED = 9002;
    private static final int DIALOG_TAG_BLUETOOTH_PERMISSION_DENIED = 9003;

    private final LocalizationDelegate localizationDelegate = new LocalizationDelegate(this);

    @Pref
    protected DKVPreferences_ preferences;

    @ViewById
    protected MaterialSearchView searchView;

    @ColorRes
    protected int transparent;
    @ColorRes
    protected int background_beige_dark;
    @DrawableRes
    protected Drawable settings_bar_icon;

    @Bean
    protected EventBus eventBus;

    /**
     * Fragments borrow this manager through DKVFragment.getSpiceManager instead of making their
     * own.
     */
    protected final SpiceManager spiceManager = new SpiceManager(DKVSpiceService.class);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localizationDelegate.onCreate(savedInstanceState);
        localizationDelegate.addOnLocaleChengedListener(this);
        // eventBus must already be set here. The injecting subclass assigns it in init_ before
        // calling super.onCreate.
        eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting here and stopping in onStop ties network requests to the visible part of the
        // lifecycle.
        spiceManager.start(this);

        // getOr(null) gives null when no language was ever saved. If the resolved Language has no
        // locale, the device language is applied. If it has a locale that differs from the current
        // one, that locale is applied. A locale equal to the current one changes nothing.
        Language language = Language.fromLanguage(preferences.language().getOr(null));

        if (language.getLocale() == null) {

            setLanguage(Locale.getDefault().getLanguage());

        } else if (!language.getLocale().equals(getLocale())) {

            setLanguage(language.getLocale().getLanguage());
        }
    }

    @Override
    protected void onStop() {
        // Pairs with start in onStart.
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        localizationDelegate.onResume();
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation acts like Back, and returns true to mark it handled.
        onBackPressed();
        return true;
    }

    /**
     * All denial dialogs are created through this one factory from an id.
     */
    AlertDialogFragment createAlertDialog(int dialogId) {
        return AlertDialogFragment.newInstance(dialogId);
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void onCameraPermissionDenied() {
        createAlertDialog(DIALOG_TAG_CAMERA_PERMISSION_DENIED)
                .setMessage(R.string.permission_rationale_camera)
                .show(this);

    }

    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void onPhonePermissionDenied() {
        createAlertDialog(DIALOG_TAG_PHONE_PERMISSION_DENIED)
            .setMessage(R.string.permission_phone_rationale)
            .show(this);
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void onLocationPermissionDenied() {
        createAlertDialog(DIALOG_TAG_LOCATION_PERMISSION_DENIED)
            .setMessage(R.string.permission_location_rationale)
                .show(this);
    }

    /**
     * A denied coarse-location permission is shown with the Bluetooth rationale text.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION)
    void onBluetoothPermissionDenied() {
        createAlertDialog(DIALOG_TAG_BLUETOOTH_PERMISSION_DENIED)
            .setMessage(R.string.permission_rationale_bluetooth)
            .show(this);
    }
    /**
     * These final wrappers send every locale read and write through the shared delegate.
     */
    public final void setLanguage(String language) {
        localizationDelegate.setLanguage(language);
    }

    public final void setDefaultLanguage(String language) {
        localizationDelegate.setDefaultLanguage(language);
    }

    public final void setDefaultLanguage(Locale locale) {
        localizationDelegate.setDefaultLanguage(locale);
    }

    public final String getLanguage() {
        return localizationDelegate.getLanguage();
    }

    public final Locale getLocale() {
        return localizationDelegate.getLocale();
    }
    /**
     * The empty callbacks below are no-op defaults.
     */
    @Override
    public void onBeforeLocaleChanged() {

    }

    @Override
    public void onAfterLocaleChanged() {

    }

    @Override
    public void onAlertPositiveButtonTap(int id, AlertDialog dialog) {

    }

    @Override
    public void onAlertNegativeButtonTap(int id, AlertDialog dialog) {

    }

    @Override
    public void onSingleChoiceSelected(int id, AlertDialog dialog, String value) {

    }
}

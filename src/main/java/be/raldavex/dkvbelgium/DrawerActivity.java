/*
 * Main screen: a navigation drawer whose items swap fragments into fragmentContainer, under an
 * account header showing the current user. afterViews first sends users away to login or
 * registration confirmation when there is no user or confirmation is pending. Otherwise it builds
 * the header and the drawer from menuItemMap and shows the section in currentDrawerId, which
 * survives recreation. Drawer clicks, Otto SwitchFragmentEvents and the back button all route
 * through switchToFragment. onStart keeps forcing PIN setup while it is required and applies the
 * stored language. Tapping the profile image lets the user pick a picture that is uploaded
 * base64-encoded and then shown in the header.
 */
package be.raldavex.dkvbelgium;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import be.raldavex.dkvbelgium.service.PutUserPictureBody;
import be.raldavex.dkvbelgium.service.PutUserPictureRequest;
import be.raldavex.dkvbelgium.service.PutUserPictureResponse;

import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.tbouron.shakedetector.library.ShakeDetector;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.otto.Subscribe;

import java.io.InputStream;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@EActivity(R.layout.drawer)
public class DrawerActivity extends DKVActivity
        implements Drawer.OnDrawerItemClickListener, AccountHeader.OnAccountHeaderProfileImageListener {

    /**
     * These identifiers are the menuItemMap keys and the PrimaryDrawerItem identifiers, so
     * switchToFragment can resolve any click or event identifier to its menu entry.
     */
    static final long DRAWER_ID_HOME = 0;
    static final long DRAWER_ID_MEDICARDS = 1;
    static final long DRAWER_ID_SUBMIT_EXPENSES = 2;
    static final long DRAWER_ID_EDIAGNOSE = 3;
    static final long DRAWER_ID_HOSPITALS = 4;
    static final long DRAWER_ID_ASSISTANCE = 5;
    static final long DRAWER_ID_EMERGENCIES = 6;
    static final long DRAWER_ID_ON_CALL_SERVICES = 7;
    static final long DRAWER_ID_MY_DOCUMENTS = 8;
    static final long DRAWER_ID_SETTINGS = 9;
    static final long DRAWER_ID_MY_ACCOUNT = 10;

    private static final int SELECT_PICTURE_REQUEST_CODE = 1122;
    private static final int PIN_REQUEST_CODE = 1233;

    @Bean
    UserManager userManager;

    @Bean
    DKVTracking tracking;

    @ViewById
    ViewGroup contentView;

    @ViewById
    Toolbar toolbar;

    @ViewById
    ViewGroup fragmentContainer;

    @Bean
    AppLockManager lockManager;

    /**
     * Restored after recreation so afterViews reopens the same section; it starts at home.
     */
    @InstanceState
    long currentDrawerId = DRAWER_ID_HOME;

    /**
     * Stays null when afterViews redirects before building the drawer; onBackPressed checks for
     * that.
     */
    private Drawer drawer;

    private AccountHeader accountHeader;
    private ProfileDrawerItem profileDrawerItem;
    /**
     * Drawer items are added in this map's iteration order, and switchToFragment uses the same map
     * to find an entry's fragment and title.
     */
    private Map<Long, DrawerMenuItem> menuItemMap;

    @SuppressLint("CommitTransaction")
    @AfterViews
    void afterViews() {
        // Both redirect branches start their activity with NEW_TASK and CLEAR_TASK, so the back
        // stack is cleared. They then finish and return before any drawer state is built.
        DKVUser user = userManager.get();

        if (user == null) {
            LoginActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
            finish();
            return;
        }

        if (user.isPendingRegistrationConfirmation()) {
            CreateAccountConfirmationActivity_.intent(this).user(user.toUser()).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
            finish();
            return;
        }

        // PIN lock is switched on only when the preference has never been stored. Once stored,
        // whether true or false, the user's choice stands.
        if (!preferences.pinLockEnabled().exists()) {
            lockManager.enableLock();
        }

        setSupportActionBar(toolbar);

        // Identifier 1000 keeps the profile item apart from the menu identifiers 0 to 10 and -1.
        profileDrawerItem = new ProfileDrawerItem();
        profileDrawerItem.withIdentifier(1000);
        // Fills the profile item from the stored user; the header built below displays this same
        // item.
        onProfileChangedEvent(null);

        // Create the AccountHeader
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.color.beige)
                .withAlternativeProfileHeaderSwitching(false)
                .withSelectionListEnabledForSingleProfile(false)
                .withOnAccountHeaderProfileImageListener(this)
                .addProfiles(profileDrawerItem)
                .build();

        // Create the drawer
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withInnerShadow(false)
                .withAccountHeader(accountHeader)
                .withCloseOnClick(true)
                .withSliderBackgroundColorRes(R.color.white)
                .withOnDrawerItemClickListener(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withTranslucentStatusBar(false)
                .withDisplayBelowStatusBar(true);

        // Each section fragment is built once here and reused on every switch. The -1 entry has no
        // name, icon or fragment and becomes a divider; switchToFragment refuses negative
        // identifiers.
        menuItemMap = new FluidHashMap<Long, DrawerMenuItem>()
                .with(DRAWER_ID_HOME, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_HOME)
                        .withName(R.string.drawer_item_home)
                        .withIcon(R.drawable.home)
                        .withFragment(new HomeFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_MEDICARDS, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_MEDICARDS)
                        .withName(R.string.drawer_item_medicards)
                        .withIcon(R.drawable.medicard)
                        .withFragment(new MediCardsFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_SUBMIT_EXPENSES, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_SUBMIT_EXPENSES)
                        .withName(R.string.drawer_item_expenses)
                        .withIcon(R.drawable.add_expenses)
                        .withFragment(new SubmitExpensesFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_MY_DOCUMENTS, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_MY_DOCUMENTS)
                        .withName(R.string.drawer_item_my_documents)
                        .withIcon(R.drawable.doc_pdf)
                        .withFragment(new MyDocumentsFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_HOSPITALS, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_HOSPITALS)
                        .withName(R.string.drawer_item_hospitals)
                        .withIcon(R.drawable.hospital)
                        .withFragment(new HospitalsFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_ASSISTANCE, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_ASSISTANCE)
                        .withName(R.string.drawer_item_assistance)
                        .withIcon(R.drawable.dkv_world)
                        .withFragment(new AssistanceFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_EMERGENCIES, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_EMERGENCIES)
                        .withName(R.string.drawer_item_emergencies)
                        .withIcon(R.drawable.emergency)
                        .withFragment(new EmergenciesFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_ON_CALL_SERVICES, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_ON_CALL_SERVICES)
                        .withName(R.string.drawer_item_on_call_services)
                        .withIcon(R.drawable.bell)
                        .withFragment(new OnCallServicesFragment_.FragmentBuilder_().build()))
                .with(-1L /*Divider*/, new DrawerMenuItem()
                        .withIdentifier(-1)
                )
                .with(DRAWER_ID_MY_ACCOUNT, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_MY_ACCOUNT)
                        .withName(R.string.drawer_item_my_account)
                        .withIcon(R.drawable.card)
                        .withFragment(new MyAccountFragment_.FragmentBuilder_().build()))
                .with(DRAWER_ID_SETTINGS, new DrawerMenuItem()
                        .withIdentifier(DRAWER_ID_SETTINGS)
                        .withName(R.string.drawer_item_settings)
                        .withIcon(R.drawable.settings)
                        .withFragment(new SettingsFragment_.FragmentBuilder_().build()));

        // A negative id becomes a divider. Any other id becomes a tinted primary item that is
        // enabled only when the entry has a fragment, and greyed out otherwise. The cast gives
        // both branches of the conditional one type.
        for (DrawerMenuItem drawerMenuItemState : menuItemMap.values()) {
            drawerBuilder.addDrawerItems(drawerMenuItemState.id < 0 ?
                    new DividerDrawerItem() :
                    (IDrawerItem<?, ?>) new PrimaryDrawerItem()
                            .withIdentifier(drawerMenuItemState.id)
                            .withName(drawerMenuItemState.nameResourceId)
                            .withIcon(drawerMenuItemState.iconResourceId)
                            .withIconColorRes(R.color.text_green_dark)
                            .withTextColorRes(R.color.text_green_dark)
                            .withIconTintingEnabled(true)
                            .withEnabled(drawerMenuItemState.fragment != null)
                            .withDisabledIconColorRes(R.color.grey)
                            .withDisabledTextColorRes(R.color.grey));
        }

        drawer = drawerBuilder.build();
        // Shows home on first launch, or the section saved before recreation.
        switchToFragment(currentDrawerId);
    }

    @Override
    protected void onDestroy() {
        // ShakeDetector follows the lifecycle: started in onStart, stopped in onStop, released
        // here.
        ShakeDetector.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        ShakeDetector.start();

        // While PIN setup is still required, the PIN activity opens in enable mode and onStart
        // returns early. The language check then waits for a later onStart.
        if (lockManager.isPinSetupRequired()) {
            final Intent intent = new Intent(this, PinLockActivity_.class);
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
            startActivityForResult(intent, PIN_REQUEST_CODE);
            return;
        }

        // A missing language preference is passed as null. The app switches only when the parsed
        // language has a locale that differs from the current one.
        Language language = Language.fromLanguage(preferences.language().getOr(null));
        if (language.getLocale() != null && !language.getLocale().equals(getLocale())) {
            setLanguage(language.getLocale().getLanguage());
        }
    }

    @Override
    protected void onStop() {
        ShakeDetector.stop();
        super.onStop();
    }

    /**
     * Back first closes an open drawer, then returns from any other section to home, and only on
     * home leaves the activity. A null drawer means afterViews redirected, so default handling
     * applies.
     */
    @Override
    public void onBackPressed() {
        if (drawer == null) {
            super.onBackPressed();
        } else if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (drawer.getCurrentSelection() != DRAWER_ID_HOME) {
            switchToFragment(DRAWER_ID_HOME);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any result other than RESULT_OK relaunches the PIN setup, so it cannot be dismissed. Success
     * records that a PIN is set.
     */
    @OnActivityResult(PIN_REQUEST_CODE)
    void onPinEntered(int resultCode) {
        if (resultCode == RESULT_OK) {
            preferences.edit().pinCodeSet().put(true).apply();
        } else {
            final Intent intent = new Intent(this, PinLockActivity_.class);
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
            startActivityForResult(intent, PIN_REQUEST_CODE);
        }
    }

    /**
     * Returns false, changing nothing, for unknown or divider identifiers. commitAllowingStateLoss
     * lets a switch triggered by an event after state saving go through instead of throwing.
     * setSelection passes false so the drawer does not fire onItemClick again and loop back here.
     */
    private boolean switchToFragment(long identifier) {
        DrawerMenuItem drawerMenuItem = menuItemMap.get(identifier);
        if (drawerMenuItem == null || drawerMenuItem.id < 0) {
            return false;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, drawerMenuItem.fragment)
                .commitAllowingStateLoss();

        getSupportActionBar().setTitle(drawerMenuItem.nameResourceId);
        drawer.setSelection(identifier, false);

        currentDrawerId = identifier;
        drawer.closeDrawer();
        return true;
    }

    /**
     * Always returns true, consuming the click. With a user present, a confirmation dialog is
     * shown, and "yes" opens the gallery picker, whose result comes back to onPictureSelected.
     */
    @Override
    public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
        if (userManager.get() == null) {
            return true; // ignore, but not propagate
        }
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.about_to_select_profile_picture)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (di, i) -> startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PICTURE_REQUEST_CODE))
                .show();
        return true;
    }

    @Override
    public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
        // A long press behaves exactly like a tap.
        return onProfileImageClick(view, profile, current);
    }

    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
        return switchToFragment(drawerItem.getIdentifier());
    }

    @Subscribe
    public void onSwitchFragment(SwitchFragmentEvent event) {
        switchToFragment(event.getFragmentId());
    }

    @Subscribe
    @UiThread
    public void onProfileChangedEvent(ProfileChangedEvent event) {
        setProfile(userManager.get());
    }

    /**
     * A null user clears the name and email and shows the default avatar. Otherwise a blank
     * picture URL also falls back to the default avatar. Name and email come from the main
     * medicard when there is one, else from the user's own full name and email.
     */
    void setProfile(DKVUser user) {
        if (user == null) {
            profileDrawerItem.withName(null).withEmail(null).withIcon(R.drawable.default_avatar);
        } else {
            if (StringUtils.isBlank(user.getPictureUrl())) {
                profileDrawerItem.withIcon(R.drawable.default_avatar);
            } else {
                profileDrawerItem.withIcon(user.getPictureUrl());
            }

            final MediCard medicard = user.getMainMediCard();
            if (medicard != null) {
                profileDrawerItem.withName(medicard.getNullSafeName());
                profileDrawerItem.withEmail(medicard.getEmail());
            } else {
                profileDrawerItem.withName(user.getFirstName() + " " + user.getLastName());
                profileDrawerItem.withEmail(user.getEmail());
            }
        }
        accountHeader.updateProfile(profileDrawerItem);
    }

    @OnActivityResult(SELECT_PICTURE_REQUEST_CODE)
    void onPictureSelected(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        final DKVUser user = userManager.get();
        if (user == null) {
            return;
        }

        // Not cancelable, so the user waits until reading or uploading finishes; every exit path
        // below dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this, R.style.DKVDialogTheme);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        final PutUserPictureBody body = new PutUserPictureBody();
        // Stays null if opening the stream fails; closeQuietly in the finally block accepts null
        // and closes the stream on both the success and failure paths.
        InputStream is = null;
        try {
            Uri uri = data.getData();
            is = getContentResolver().openInputStream(uri);
            // The whole image is read into memory before encoding, and the upload starts only
            // after this step succeeds.
            body.setPicture(Base64.encodeToString(IOUtils.toByteArray(is), Base64.DEFAULT));
        } catch (Exception e) {
            dialog.dismiss();
            Log.e("XXX", "Unable to process selected profile picture", e);
            new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                    .setMessage(getString(R.string.error_processing_profile_picture, "support@company.example"))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Success and failure callbacks both dismiss the progress dialog first. A failure shows an
        // error dialog and leaves the stored user unchanged.
        spiceManager.execute(new PutUserPictureRequest(user.getId(), body),
                new RequestListener<PutUserPictureResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException error) {
                        dialog.dismiss();
                        Log.e("XXX", "Unable to upload selected profile picture to your DKV account", error);
                        new AlertDialog.Builder(DrawerActivity.this, R.style.DKVDialogTheme)
                                .setMessage(getString(R.string.error_uploading_profile_picture, "support@company.example"))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                    @Override
                    public void onRequestSuccess(PutUserPictureResponse response) {
                        dialog.dismiss();
                        // The timestamp query changes the URL on every upload, e.g. ".../p.jpg"
                        // becomes ".../p.jpg?t=42000". The user is saved and the header redrawn
                        // with that new URL.
                        user.setPictureUrl(response.getPictureUrl() + "?t=" + System.currentTimeMillis() /* force refresh */);
                        userManager.update(user);
                        onProfileChangedEvent(null);
                    }
                });
    }

}

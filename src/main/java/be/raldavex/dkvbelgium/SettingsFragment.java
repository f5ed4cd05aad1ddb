/*
 * Settings screen. Once the views are bound, three @AfterViews methods run: one makes links in the
 * info text tappable, one fills the language label and one fills the version label. Each @Click
 * handler serves one row of the layout. A language change goes through a list dialog whose item
 * index picks a Language, which is passed with the shared preferences to Utils.changeLanguage.
 * Logout clears UserManager and restarts at login in a fresh task. Other rows open further
 * activities, a share chooser, a store page, an email chooser or a legal PDF chosen by the
 * activity's language.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.settings)
public class SettingsFragment extends DKVFragment {
    /**
     * Preferences wrapper, read here for the stored language and handed on whenever the language
     * changes.
     */
    @Pref
    DKVPreferences_ preferences;

    @ViewById
    TextView languageTextView;

    @ViewById
    TextView versionTextView;

    @ViewById
    TextView infoTextView;

    @Bean
    UserManager userManager;

    /**
     * Without a LinkMovementMethod, link spans inside the info text would show but not respond to
     * taps.
     */
    @AfterViews
    void afterViews() {
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @AfterViews
    void refreshLanguageText() {
        int text;
        // The stored language, or null when none is set, is mapped to a Language. Any value
        // without its own case below, such as SYSTEM, shows the system-language label.
        Language language = Language.fromLanguage(preferences.language().getOr(null));

        switch (language) {
            case FRENCH:
                text = R.string.languageFrench;
                break;
            case ENGLISH:
                text = R.string.languageEnglish;
                break;
            case DUTCH:
                text = R.string.languageDutch;
                break;
            case GERMAN:
                text = R.string.languageGerman;
                break;
            default:
                text = R.string.languageSystem;
                break;
        }

        languageTextView.setText(text);
    }

    @AfterViews
    void refreshVersionText() {
        // Stays null if the package lookup fails, which leaves the version label empty.
        String versionText = null;
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // Locale.US keeps the build number in plain ASCII digits whatever the device locale,
            // so versionName "1.2" and versionCode 12 read "Version 1.2 (build 12)" followed by
            // the fixed suffix.
            versionText = String.format(Locale.US, "Version %s (build %d) - Acme (c)", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e1) {
        }
        versionTextView.setText(versionText);
    }

    @Click(R.id.languageTextView)
    void onLanguageClick() {
        // Captured so the dialog lambda can reach this fragment's activity and preferences.
        final SettingsFragment that = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DKVDialogTheme);

        builder.setCancelable(true);
        builder.setTitle(R.string.selectLanguageDialogTitle);
        // The item index must follow the order of entries in R.array.languages. Reordering that
        // array without changing this switch would apply the wrong language.
        builder.setItems(R.array.languages, (dialog, id) -> {
            // Stays null when the host activity is not a DKVActivity, and Utils.changeLanguage
            // then receives null.
            DKVActivity dkvActivity = null;

            if (that.getActivity() instanceof DKVActivity) {
                dkvActivity = ((DKVActivity) that.getActivity());
            }

            switch (id) {
                // System
                case 0:
                    Utils.changeLanguage(dkvActivity, that.preferences, Language.SYSTEM);
                    break;
                // English
                case 1:
                    Utils.changeLanguage(dkvActivity, that.preferences, Language.ENGLISH);
                    break;
                // French
                case 2:
                    Utils.changeLanguage(dkvActivity, that.preferences, Language.FRENCH);
                    break;
                // Dutch
                case 3:
                    Utils.changeLanguage(dkvActivity, that.preferences, Language.DUTCH);
                    break;
                // German
                case 4:
                    Utils.changeLanguage(dkvActivity, that.preferences, Language.GERMAN);
                    break;
                // Any index outside 0 to 4 falls back to the system language.
                default:
                    Utils.changeLanguage(dkvActivity, that.preferences, Language.SYSTEM);
                    break;
            }
        });

        builder.show();
    }

    @Click(R.id.lockAppTextView)
    void lockClick() {
        LockSettingsActivity_.intent(this).start();
    }

    @Click(R.id.cloudAutoSyncTextView)
    void autoSyncClick() {
        CloudSettingsActivity_.intent(this).start();
    }

    @Click(R.id.shareAppTextView)
    void onShareClick() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_intent_subject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_intent_link));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_intent_title)));
    }

    @Click(R.id.termsAndConditionsTextView)
    void onLegalClick() {
        // Unchecked cast, so this handler requires the host activity to be a DKVActivity.
        String language = ((DKVActivity)getActivity()).getLanguage();

        // Only these four codes have a legal PDF asset. Any other code, for example "es", becomes
        // "fr" and opens legal_fr.pdf.
        if (!Arrays.asList("fr", "nl", "en", "de").contains(language)) {
            language = "fr";
        }

        PdfViewActivity_.intent(this)
                .title(getString(R.string.settings_legal_label))
                .assetPath("legal_" + language + ".pdf")
                .start();
    }

    @Click(R.id.rateAppTextView)
    void onRateClick() {
        final String packageName = getContext().getPackageName();

        // Builds the store listing URL from this app's own package name and opens it in whatever
        // app handles that URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    @Click(R.id.facebookTextView)
    void onFacebookClick() {
        Utils.openUrlInBrowser(getContext(), getString(R.string.facebook_dkv_link), "Facebook");
    }

    @Click(R.id.questionTextView)
    void onQuestionClick() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "mobile@insurer.example" });
        // The mail body carries the device details collected by Utils.compileDeviceInfo.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Utils.compileDeviceInfo(getActivity()));

        // The subject, holding the main card's code, is set only when a user and that user's main
        // card both exist; otherwise the mail has no subject.
        DKVUser dkvUser = userManager.get();

        if (dkvUser != null) {
            MediCard mediCard = dkvUser.getMainMediCard();

            if (mediCard != null) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.medicard_email_subject, mediCard.getCode()));
            }
        }

        startActivity(Intent.createChooser(emailIntent, getString(R.string.ask_question_mail)));
    }

    @Click(R.id.logoutTextView)
    void onLogoutClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DKVDialogTheme);
        final SettingsFragment that = this;

        builder.setCancelable(true);
        builder.setTitle(R.string.settings_logout_label);
        builder.setMessage(R.string.settings_logout_message);
        builder.setNegativeButton(R.string.no, null);
        // Clears the stored user first, then starts login with NEW_TASK and CLEAR_TASK so the old
        // back stack is dropped, and finally finishes the current activity.
        builder.setPositiveButton(R.string.yes, (dialog, id) -> {
            that.userManager.clear();
            LoginActivity_.intent(that).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
            that.getActivity().finish();
        });

        builder.show();
    }
}

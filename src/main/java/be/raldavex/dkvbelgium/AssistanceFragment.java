/*
 * Shows the assistance phone numbers for the user's main medical card, lets the user call them
 * after a confirmation, and offers to add the abroad number to the device contacts. afterViews
 * picks the contact name and numbers from the main card's assistance type and fills in the
 * buttons. onStart then checks the contacts and shows the add button only if no contact matches
 * the abroad number. Calls and contact access go through PermissionsDispatcher-annotated methods,
 * which read the strings that afterViews stored in fields.
 */
package be.raldavex.dkvbelgium;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@EFragment(R.layout.assistance)
@RuntimePermissions
public class AssistanceFragment extends DKVFragment {

    @Bean
    UserManager userManager;

    /**
     * The ...Call fields hold digits-only dial strings for the call intent. abroadPhone and
     * belgiumPhone keep the display form that is shown on the buttons and stored in the contact.
     */
    private String abroadPhoneCall;

    private String abroadPhone;
    private String belgiumPhoneCall;
    private String belgiumPhone;

    @ViewById
    View belgiumImageView;
    @ViewById
    Button inBelgiumButton;
    @ViewById
    Button outOfBelgiumButton;
    @ViewById
    Button addToContactsButton;
    @ViewById
    TextView generalDescriptionTextView;

    /**
     * Name of the contact that addContact creates, also shown in its confirmation message.
     */
    private String contactName;

    @AfterViews
    void afterViews() {
        final DKVUser user = userManager.get();
        // With no user, or no main card below, the method returns before any field is set, so
        // every number and the contact name stay null.
        if (user == null) {
            Log.w(AssistanceFragment.class.getCanonicalName(), "Null user when opening 'Assistance' screen");
            return;
        }

        MediCard mainCard = null;
        // The first card flagged as main is used and any later ones are ignored.
        for (MediCard m : user.getMedicards()) {
            if (m.isMainCard()) {
                mainCard = m;
                break;
            }
        }

        if (mainCard == null) {
            return;
        }

        // This assistance type has no Belgian number: its fields stay null and its image and
        // button are hidden, so only the abroad button can start a call.
        if (mainCard.getAssistanceType() == MediCard.AssistanceType.GENERALI) {
            contactName = getString(R.string.assistance_abroad_contact_name_generali);
            belgiumPhone = null;
            belgiumPhoneCall = null;
            abroadPhone = getString(R.string.assistance_abroad_phone_generali);
            // Strips every non-digit and prefixes "00", so "+12 34-56" becomes "00123456".
            abroadPhoneCall = "00" + abroadPhone.replaceAll("\\D+","");
            belgiumImageView.setVisibility(View.GONE);
            inBelgiumButton.setVisibility(View.GONE);
            outOfBelgiumButton.setText(String.format("%s\n%s", getString(R.string.assistance_abroad_title_generali), abroadPhone));
        } else {
            contactName = getString(R.string.assistance_abroad_contact_name_dkv);
            belgiumPhone = getString(R.string.assistance_belgium_phone);
            belgiumPhoneCall = "00" + belgiumPhone.replaceAll("\\D+","");
            abroadPhone = getString(R.string.assistance_abroad_phone_dkv);
            abroadPhoneCall = "00" + abroadPhone.replaceAll("\\D+","");
            inBelgiumButton.setText(String.format("%s\n%s", getString(R.string.assistance_belgium_title), belgiumPhone));
            outOfBelgiumButton.setText(String.format("%s\n%s", getString(R.string.assistance_abroad_title_dkv), abroadPhone));
        }

        // Stays hidden until checkContactPresent finds no matching contact.
        addToContactsButton.setVisibility(View.GONE);
        // Makes links inside the description text respond to taps.
        generalDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the contacts app checks again whether the
        // contact now exists.
        checkContactPresent();
    }

    @Click(R.id.outOfBelgiumButton)
    void onOutOfBelgiumClick() {
        callNumber(abroadPhoneCall);
    }

    @Click(R.id.inBelgiumButton)
    void onInBelgiumClick() {
        callNumber(belgiumPhoneCall);
    }

    @Click(R.id.addToContactsButton)
    void onAddToContactsClick() {
        addContact();
    }

    /**
     * Runs once CALL_PHONE is held. A user with no medicards gets a notice instead of the call
     * prompt.
     */
    @SuppressWarnings("MissingPermission")
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callNumber(String phone) {
        final DKVUser user = userManager.get();

        if (user.getMedicards().isEmpty()) {
            new AlertDialog.Builder(getActivity(), R.style.DKVDialogTheme)
                    .setMessage(R.string.need_medicard_to_call)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            final AssistanceFragment fragment = this;
            new AlertDialog.Builder(getActivity(), R.style.DKVDialogTheme)
                    .setMessage(getString(R.string.call_assistance_confirmation_message, phone))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which is why CALL_PHONE is required.
                        final String uri = "tel:" + phone;
                        final Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        fragment.startActivity(intent);
                    })
                    .show();
        }
    }

    @NeedsPermission({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    void checkContactPresent() {
        boolean contactPresent = false;

        // Looks contacts up by the display form of the abroad number. Any returned row counts as
        // present.
        Uri lookupUri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI, Uri.encode(abroadPhone));
        String[] projection = new String[] {
                PhoneLookup._ID,
                PhoneLookup.NUMBER,
                PhoneLookup.DISPLAY_NAME
        };
        Cursor cursor = getActivity().getContentResolver().query(lookupUri, projection, null, null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                contactPresent = true;
            }
        } finally {
            // The cursor is closed even if moveToFirst throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        addToContactsButton.setVisibility(contactPresent ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs both contacts permissions because it writes a new contact. The confirmation message
     * names contactName.
     */
    @NeedsPermission({Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})
    void addContact() {
        final AssistanceFragment fragment = this;
        // Asks the user first. The four inserts below run only after "yes" is tapped.
        new AlertDialog.Builder(getActivity(), R.style.DKVDialogTheme)
                .setMessage(getString(R.string.add_contact_confirmation_message, contactName))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // One batch: a raw contact, then name, phone and website rows. Back reference 0
                    // fills each row's RAW_CONTACT_ID with the id from the first insert, so that
                    // insert must stay at index 0.
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    // Null account type and name leave the raw contact unattached to any account.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                            .build());
                    // Stored as a home phone entry holding the display form of the abroad number,
                    // the same string that checkContactPresent searches for.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, abroadPhone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                            .build());
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.URL, "https://www.insurer.example/")
                            .build());
                    // applyBatch runs the operations in order. On success the button is hidden at
                    // once. On any exception the error is logged and a dialog gives a support
                    // address.
                    try {
                        fragment.getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        Toast.makeText(fragment.getContext(), R.string.new_contact_added, Toast.LENGTH_SHORT).show();
                        fragment.addToContactsButton.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Log.e("XXX", "Unable to insert contact", e);
                        new AlertDialog.Builder(fragment.getActivity(), R.style.DKVDialogTheme)
                                .setMessage(fragment.getString(R.string.error_inserting_contact, "helpdesk@insurer.example"))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                })
                .show();
    }

}

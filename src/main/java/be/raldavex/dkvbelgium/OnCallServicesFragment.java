/*
 * Shows the on-call services as an expandable list. Sections come from a raw JSON resource chosen
 * by the user's language and become groups, and their phone or web entries become children.
 * afterViews installs the adapter, whose constructor calls loadData, then expands every section
 * and swallows group clicks. Tapping a phone entry strips it to digits and calls callNumber, which
 * asks for confirmation before placing the call. Tapping a site entry opens it in a browser.
 * callNumber carries the CALL_PHONE requirement, and the subclass routes it through the
 * permissions dispatcher.
 */
package be.raldavex.dkvbelgium;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.io.IOUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@EFragment(R.layout.on_call_services)
@RuntimePermissions
public class OnCallServicesFragment extends DKVFragment {

    @ViewById
    ExpandableListView listView;

    @Pref
    DKVPreferences_ preferences;

    @Bean
    UserManager userManager;

    @AfterViews
    void afterViews() {
        Adapter adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
        // Expands every section up front; nothing can toggle them later, which is why the
        // indicators are hidden above.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        // Consume group clicks so the sections stay expanded
        listView.setOnGroupClickListener((parent, view, groupPosition, id) -> true);
    }

    private class Adapter extends BaseExpandableListAdapter {

        /**
         * Loaded once, in the constructor. Counts and items are read straight from this array, so
         * building a new adapter is the only way to reload it.
         */
        private OnCallServiceSection[] data;

        Adapter() {
            data = loadData();
        }

        @Override
        public int getGroupCount() {
            return data.length;
        }

        @Override
        public OnCallServiceSection getGroup(int groupPosition) {
            return data[groupPosition];
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getGroup(groupPosition).getSectionItems().length;
        }

        @Override
        public OnCallServiceSection.Item getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).getSectionItems()[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions. They stay stable only because data never changes after
            // construction.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            OnCallServicesGroupListItemView itemView;
            // Reuses a recycled row only when it has the right type. Otherwise it builds a fresh
            // one through the factory, so its textView is already bound.
            if (view instanceof OnCallServicesGroupListItemView) {
                itemView = (OnCallServicesGroupListItemView) view;
            } else {
                itemView = OnCallServicesGroupListItemView_.build(getContext());
            }

            String title = getGroup(groupPosition).getSectionTitle();
            itemView.textView.setText(title);

            return itemView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            OnCallServicesLeafListItemView itemView;
            if (view instanceof OnCallServicesLeafListItemView) {
                itemView = (OnCallServicesLeafListItemView) view;
            } else {
                itemView = OnCallServicesLeafListItemView_.build(getContext());
            }

            OnCallServiceSection.Item item = getChild(groupPosition, childPosition);
            // A phone entry wins over a site entry when both are set. The number is shown as
            // written but dialled with every non-digit removed, so "02 123 45 67" becomes
            // "021234567".
            if (item.getPhone() != null) {
                itemView.imageView.setImageResource(R.drawable.phone);
                itemView.textView.setText(item.getPhone());
                itemView.textView.setOnClickListener(v -> OnCallServicesFragment.this.callNumber(item.getPhone().replaceAll("\\D+","")));
            } else if (item.getSite() != null) {
                itemView.imageView.setImageResource(R.drawable.sphere);
                itemView.textView.setText(item.getSite());
                itemView.textView.setOnClickListener(v -> {
                    String site = item.getSite();
                    if (!site.startsWith("http")) {
                        site = "http://" + site;
                    }
                    Utils.openUrlInBrowser(OnCallServicesFragment.this.getContext(), site, itemView.textView.getText().toString());
                });
            }

            return itemView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable, so clicks are handled only by the text view listeners
            // set above.
            return false;
        }
    }

    private OnCallServiceSection[] loadData() {
        BufferedReader stream = null;
        try {
            // The stored language preference picks the file. A Language without a locale falls
            // back to the device default locale.
            Language language = Language.fromLanguage(preferences.language().get());
            Locale locale = language.getLocale();
            if (locale == null) {
                locale = Locale.getDefault();
            }

            int resource = 0;
            // Only the language code is compared, so any Dutch, French or German locale picks its
            // file whatever its region. Every other language gets the English file.
            if (Language.DUTCH.getLocale().getLanguage().equals(locale.getLanguage())) {
                resource = R.raw.on_call_services_nl;
            } else if (Language.FRENCH.getLocale().getLanguage().equals(locale.getLanguage())) {
                resource = R.raw.on_call_services_fr;
            } else if (Language.GERMAN.getLocale().getLanguage().equals(locale.getLanguage())) {
                resource = R.raw.on_call_services_de;
            } else {
                resource = R.raw.on_call_services_en;
            }

            stream = new BufferedReader(new InputStreamReader(getResources().openRawResource(resource), "UTF-8"));
            // The resource is decoded as UTF-8 and mapped to an array of sections.
            return Utils.JSON.readValue(stream, OnCallServiceSection[].class);
        } catch (Exception e) {
            Log.e("SOS", "On-call services file could not be deserialized", e);
            // Any failure, in lookup or parsing, is logged and rethrown as an AssertionError. A
            // bad resource therefore crashes the screen when the adapter is built instead of
            // showing an empty list.
            throw new AssertionError("On-call services file could not be deserialized");
        } finally {
            // closeQuietly accepts the null left in stream when opening failed.
            IOUtils.closeQuietly(stream);
        }
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callNumber(String number) {
        new AlertDialog.Builder(getActivity(), R.style.DKVDialogTheme)
                .setTitle(R.string.emergency_call_dialog_title)
                .setMessage(getString(R.string.emergency_call_dialog_message, number))
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, i) -> {
                    dialog.dismiss();
                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // is why CALL_PHONE is needed.
                    String numberUri = "tel:" + number;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(numberUri));
                    startActivity(intent);
                })
                .show();
    }
}

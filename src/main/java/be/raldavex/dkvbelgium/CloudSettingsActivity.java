/*
 * Settings screen with a master automatic-upload switch and per-service Dropbox and Google Drive
 * switches, all stored in preferences. A click persists that switch's checked state, then
 * refreshSwitches re-reads all three from preferences. The service switches stay enabled only
 * while automatic upload is on. The toolbar acts as the action bar, with up navigation.
 */
package be.raldavex.dkvbelgium;

import android.support.v7.widget.Toolbar;
import android.widget.Switch;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.cloud_settings)
public class CloudSettingsActivity extends DKVActivity {

	@ViewById
	Toolbar toolbar;

	@ViewById
	Switch automaticUploadEnabledSwitch, dropboxEnabledSwitch, googleDriveEnabledSwitch;

	@AfterViews
	void initComponents() {
		setSupportActionBar(toolbar);

		// Tapping the toolbar's navigation icon goes up, like the home-as-up arrow enabled below.
		toolbar.setNavigationOnClickListener(view -> {
			onNavigateUp();
		});

		getSupportActionBar().setTitle(R.string.cloud_settings_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing on every start shows values that were changed while the screen was away.
		refreshSwitches();
	}

	private void refreshSwitches() {
		automaticUploadEnabledSwitch.setChecked(preferences.automaticUploadEnabled().get());
		// The master switch is set first, so the service switches' enabled state follows its
		// stored value; a disabled service switch still shows its own saved setting.
		dropboxEnabledSwitch.setEnabled(automaticUploadEnabledSwitch.isChecked());
		dropboxEnabledSwitch.setChecked(preferences.dropboxUploadEnabled().get());
		googleDriveEnabledSwitch.setEnabled(automaticUploadEnabledSwitch.isChecked());
		googleDriveEnabledSwitch.setChecked(preferences.googleDriveUploadEnabled().get());
	}

	@Click(R.id.automaticUploadEnabledSwitch)
	void automaticUploadEnabledSwitchClick(Switch automaticUploadEnabledSwitch) {
		// The switch has already toggled when the click arrives, so isChecked is the new value
		// being saved.
		preferences.edit().automaticUploadEnabled().put(automaticUploadEnabledSwitch.isChecked()).apply();

		refreshSwitches();
	}

	@Click(R.id.dropboxEnabledSwitch)
	void dropboxEnabledSwitchClick(Switch dropboxEnabledSwitch) {
		preferences.edit().dropboxUploadEnabled().put(dropboxEnabledSwitch.isChecked()).apply();

		refreshSwitches();
	}

	@Click(R.id.googleDriveEnabledSwitch)
	void googleDriveEnabledSwitchClick(Switch googleDriveEnabledSwitch) {
		preferences.edit().googleDriveUploadEnabled().put(googleDriveEnabledSwitch.isChecked()).apply();

		refreshSwitches();
	}
}

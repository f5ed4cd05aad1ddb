/*
 * Subclass of CloudSettingsActivity that injects preferences, drawables, colors and the event bus,
 * then binds the cloud_settings views. onCreate installs its own notifier so that init_ registers
 * this activity as the listener, then sets the layout. Each setContentView overload fires the
 * notifier, which calls onViewChanged to look up the views, forward switch clicks to the click
 * methods and finally run initComponents. IntentBuilder_ starts the screen from a context, a
 * framework fragment or a support fragment.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CloudSettingsActivity_
	extends CloudSettingsActivity
	implements HasViews, OnViewChangedListener
{

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration in init_ goes to this activity's notifier while it is the current one; the
		// previous notifier is restored before the layout is set.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// The layout is set after super.onCreate, so onViewChanged, and with it initComponents,
		// runs at the end of onCreate.
		setContentView(R.layout.cloud_settings);
	}

	@Override
	public <T
		extends View
	>T internalFindViewById(int id) {
		// Searches the activity's content; before a layout is set, lookups return null.
		return ((T) findViewById(id));
	}

	private void init_(Bundle savedInstanceState) {
		preferences = new DKVPreferences_(this);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
		transparent = ContextCompat.getColor(this, R.color.transparent);
		background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
		eventBus = EventBus_.getInstance_(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static CloudSettingsActivity_.IntentBuilder_ intent(Context context) {
		return new CloudSettingsActivity_.IntentBuilder_(context);
	}

	public static CloudSettingsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
		return new CloudSettingsActivity_.IntentBuilder_(fragment);
	}

	public static CloudSettingsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
		return new CloudSettingsActivity_.IntentBuilder_(supportFragment);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Any id missing from the layout yields null, and the null checks below then skip its
		// listener.
		searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
		toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
		automaticUploadEnabledSwitch = ((Switch) hasViews.internalFindViewById(R.id.automaticUploadEnabledSwitch));
		dropboxEnabledSwitch = ((Switch) hasViews.internalFindViewById(R.id.dropboxEnabledSwitch));
		googleDriveEnabledSwitch = ((Switch) hasViews.internalFindViewById(R.id.googleDriveEnabledSwitch));
		if (automaticUploadEnabledSwitch!= null) {
			automaticUploadEnabledSwitch.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					// The view is cast back to Switch because this listener is attached only to
					// that switch.
					CloudSettingsActivity_.this.automaticUploadEnabledSwitchClick(((Switch) view));
				}

			});
		}
		if (dropboxEnabledSwitch!= null) {
			dropboxEnabledSwitch.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					CloudSettingsActivity_.this.dropboxEnabledSwitchClick(((Switch) view));
				}

			});
		}
		if (googleDriveEnabledSwitch!= null) {
			googleDriveEnabledSwitch.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					CloudSettingsActivity_.this.googleDriveEnabledSwitchClick(((Switch) view));
				}

			});
		}
		// initComponents runs after binding, so toolbar is non-null when set as the action bar.
		initComponents();
	}

	public static class IntentBuilder_
		extends ActivityIntentBuilder<CloudSettingsActivity_.IntentBuilder_>
	{

		private android.app.Fragment fragment_;
		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, CloudSettingsActivity_.class);
		}

		public IntentBuilder_(android.app.Fragment fragment) {
			// The fragment must be attached, since its activity becomes the builder's context.
			super(fragment.getActivity(), CloudSettingsActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), CloudSettingsActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Order of precedence: support fragment, then framework fragment, then an Activity
			// context, then any other context; with a fragment, the result returns to that
			// fragment.
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (fragment_!= null) {
					fragment_.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult(((Activity) context),intent, requestCode, lastOptions);
					} else {
						// A context that is not an Activity cannot receive a result, so
						// requestCode is dropped and the activity is simply started.
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

	}

}

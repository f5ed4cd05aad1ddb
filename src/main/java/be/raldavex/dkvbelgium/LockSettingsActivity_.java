/*
 * Subclass of LockSettingsActivity that fills in the injected fields and views it declares, and
 * provides an intent builder for starting it. onCreate puts its own notifier in place while init_
 * injects preferences, resources, the event bus and the lock manager. It then calls the superclass
 * onCreate and restores the previous notifier before setting the layout. Each setContentView
 * override fires the notifier, so onViewChanged binds the views, attaches the click listeners and
 * runs afterViews. IntentBuilder_ starts the screen from a context, a framework fragment or a
 * support fragment.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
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

public final class LockSettingsActivity_
    extends LockSettingsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the superclass onCreate returns; the override below fires
        // the notifier, so the switches are bound before onStart calls refreshSwitches.
        setContentView(R.layout.lock_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's content view and returns null for an id that is not in the
        // layout.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Besides lockManager, this fills fields declared higher in the class chain, such as
        // preferences, the settings icon, two colours and the event bus.
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        lockManager = AppLockManager_.getInstance_(this);
    }

    /**
     * All three setContentView overloads notify, so binding happens whichever one is used; a
     * second call binds the views again and runs afterViews again.
     */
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // searchView and toolbar come from the shared layout fields and are bound here alongside
        // this screen's own switches.
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        pinCodeEnabledSwitch = ((Switch) hasViews.internalFindViewById(R.id.pinCodeEnabledSwitch));
        fingerprintEnabledSwitch = ((Switch) hasViews.internalFindViewById(R.id.fingerprintEnabledSwitch));
        // Listeners are attached only to switches found in the layout, and each one forwards to
        // the matching @Click handler.
        if (pinCodeEnabledSwitch != null) {
            pinCodeEnabledSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    LockSettingsActivity_.this.pinCodeEnabledSwitchClick();
                }
            });
        }
        if (fingerprintEnabledSwitch != null) {
            fingerprintEnabledSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    LockSettingsActivity_.this.fingerprintEnabledSwitchClick();
                }
            });
        }
        // afterViews runs only once all four fields and both listeners are in place.
        afterViews();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder< IntentBuilder_ >
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LockSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is used as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), LockSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LockSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The order is support fragment, then framework fragment, then activity, so the result
            // goes to whoever built the intent. A context that is not an Activity cannot receive a
            // result, so it starts the activity plainly and the requestCode is not used.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context used to build the intent.
            return new PostActivityStarter(context);
        }
    }
}

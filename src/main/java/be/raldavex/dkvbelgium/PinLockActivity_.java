/*
 * Subclass that prepares PinLockActivity before the base onCreate runs: init_ creates the
 * preferences and the UserManager bean, so both are ready for the lock callbacks. Each
 * setContentView variant notifies the instance's own notifier, and a nested builder starts the
 * activity from a Context, a framework Fragment or a support Fragment.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PinLockActivity_ extends PinLockActivity implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is replaced by this instance's own while init_ and super.onCreate
        // run, then the previous one is restored, so any listener registered during creation goes
        // to onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs before super.onCreate, so preferences and userManager are already set when the base
     * class starts calling the lock callbacks.
     */
    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        userManager = UserManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners are told only after the content is set, so they can find the new views through
        // internalFindViewById.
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

    public static PinLockActivity_.IntentBuilder_ intent(Context context) {
        return new PinLockActivity_.IntentBuilder_(context);
    }

    public static PinLockActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PinLockActivity_.IntentBuilder_(fragment);
    }

    public static PinLockActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PinLockActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Creates intents for PinLockActivity_ that carry no extras of their own, only whatever the
     * base builder adds.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<PinLockActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PinLockActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PinLockActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PinLockActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A result goes to the support fragment first, then to the framework fragment, then to
            // an Activity context; from any other Context the activity starts without a result.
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
            return new PostActivityStarter(context);
        }

    }

}

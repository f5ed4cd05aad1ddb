/*
 * Subclass of DrawerActivity that fills in its injected fields and views and wires them into the
 * activity lifecycle. onCreate sets up preferences, resources and the shared singletons before the
 * parent's onCreate runs. It then sets the drawer layout, whose view-change notification binds the
 * search view, toolbar and containers and calls afterViews. It also saves and restores
 * currentDrawerId, routes activity results by request code, moves profile-change events onto the
 * main thread, and offers an intent builder for launching the activity.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.otto.Subscribe;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerActivity_ extends be.raldavex.dkvbelgium.DrawerActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity; every setContentView overload fires it, so onViewChanged
     * rebinds the view fields after any content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current while init_ runs, so the listener registration
        // inside init_ lands on it; the previously current notifier is put back once the parent's
        // onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so the parent's onCreate already sees preferences, the
        // event bus, tracking, the user and lock managers, and any restored currentDrawerId.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged, so the view fields and afterViews only
        // become available after the parent's onCreate has finished.
        setContentView(R.layout.drawer);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        tracking = DKVTracking_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
        lockManager = AppLockManager_.getInstance_(this);
        restoreSavedInstanceState_(savedInstanceState);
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

    public static DrawerActivity_.IntentBuilder_ intent(Context context) {
        return new DrawerActivity_.IntentBuilder_(context);
    }

    public static DrawerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new DrawerActivity_.IntentBuilder_(fragment);
    }

    public static DrawerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new DrawerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the drawer layout lacks that id; afterViews runs only after
        // all four fields are assigned.
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        contentView = ((ViewGroup) hasViews.internalFindViewById(R.id.contentView));
        fragmentContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.fragmentContainer));
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only currentDrawerId survives recreation; restoreSavedInstanceState_ reads it back under
        // the same key.
        outState.putLong("currentDrawerId", currentDrawerId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start has no bundle, so currentDrawerId keeps its field default.
        if (savedInstanceState == null) {
            return ;
        }
        currentDrawerId = savedInstanceState.getLong("currentDrawerId");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dispatched by request code after the parent has seen them: 1122 goes to
        // onPictureSelected with the intent, 1233 goes to onPinEntered with only the result code,
        // and any other code is ignored here.
        switch (requestCode) {
            case 1122:
                onPictureSelected(resultCode, data);
                break;
            case 1233:
                onPinEntered(resultCode);
                break;
            default:
                break;
        }
    }

    @Subscribe
    @Override
    public void onProfileChangedEvent(final ProfileChangedEvent event) {
        // Otto calls subscribers on the posting thread, so the parent's handler is re-posted to
        // the main thread with no delay, keeping its view updates there.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DrawerActivity_.super.onProfileChangedEvent(event);
            }
        }, 0L);
    }

    @Subscribe
    @Override
    public void onSwitchFragment(SwitchFragmentEvent event) {
        // Unlike profile changes, fragment switches call the parent directly on whatever thread
        // posted the event.
        super.onSwitchFragment(event);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<DrawerActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, DrawerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context, so the fragment must already be
            // attached.
            super(fragment.getActivity(), DrawerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DrawerActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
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

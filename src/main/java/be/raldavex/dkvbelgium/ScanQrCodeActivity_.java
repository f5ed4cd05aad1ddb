/*
 * AndroidAnnotations-generated subclass that performs the wiring declared on ScanQrCodeActivity.
 * Before the parent's onCreate, init_ injects preferences, resources and the event bus. Each
 * setContentView override then fires the notifier, which calls onViewChanged to bind the views and
 * run afterViews. Callers start the screen through the static intent builders, so the class
 * launched is this one.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Sets the layout, binds the toolbar and calls afterViews, which hooks up the scanner fragment.
 */
public final class ScanQrCodeActivity_
    extends ScanQrCodeActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ attaches to whichever notifier is current. Ours
        // is installed for that call, and the previous one is put back at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored. The overrides below notify
        // onViewChangedNotifier_ directly, so onViewChanged and afterViews run from here.
        setContentView(R.layout.scan_qrcode);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. If the view's type does not match, the ClassCastException shows
        // up at the caller's cast or assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // These fields belong to the activity hierarchy. Filling them before super.onCreate means
        // they are ready when the activity's own onCreate runs.
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        scan_qrcode_title = resources_.getString(R.string.scan_qrcode_title);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires once the layout is attached and leads to onViewChanged. Without it, the view
        // fields stay null and afterViews never runs.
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

    public static ScanQrCodeActivity_.IntentBuilder_ intent(Context context) {
        return new ScanQrCodeActivity_.IntentBuilder_(context);
    }

    public static ScanQrCodeActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ScanQrCodeActivity_.IntentBuilder_(fragment);
    }

    public static ScanQrCodeActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ScanQrCodeActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id that is not in the layout, so the field is left null
        // rather than failing here. afterViews runs only after both fields are assigned.
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        afterViews();
    }

    /**
     * Builds the launch intent. When built from a fragment, it keeps that fragment so the result
     * comes back to the fragment instead of its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScanQrCodeActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScanQrCodeActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ScanQrCodeActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScanQrCodeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The checks go support fragment, then framework fragment, then activity context. Only
            // a context that is not an activity falls back to startActivity, which delivers no
            // result, so requestCode has no effect there.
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

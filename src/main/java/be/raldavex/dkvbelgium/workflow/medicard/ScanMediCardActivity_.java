/*
 * Wires up ScanMediCardActivity when it runs. onCreate fills in preferences, the title string,
 * drawables, colours and the event bus, then sets the layout. The view-change callback then binds
 * the toolbar and search view and calls afterViews. onActivityResult unpacks the code and date
 * returned for request 1111 into onMediCardCode. IntentBuilder_ starts the screen from an activity
 * or a fragment, for a result where it can. No intent extras are read when the screen starts.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.R;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanMediCardActivity_
    extends ScanMediCardActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Both this screen's result and the result it reads from the code-entry screen use these keys.
     */
    public final static String MEDI_CARD_CODE_EXTRA = "mediCardCode";
    public final static String DATE_OF_BIRTH_EXTRA = "dateOfBirth";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped so init_ registers this activity on this instance's own
        // notifier, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after init_, so the title and colours are filled in before afterViews
        // runs.
        setContentView(R.layout.scan_medicard);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        scan_medicard_title = resources_.getString(R.string.scan_medicard_title);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so views are rebound and afterViews runs again
        // after any content change.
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

    public static ScanMediCardActivity_.IntentBuilder_ intent(Context context) {
        return new ScanMediCardActivity_.IntentBuilder_(context);
    }

    public static ScanMediCardActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ScanMediCardActivity_.IntentBuilder_(fragment);
    }

    public static ScanMediCardActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ScanMediCardActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // afterViews is called only after the toolbar is bound, since it sets the toolbar up and
        // looks up the fragment.
        afterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1111 is REQUEST_MEDICARD_DATE. Missing data gives an empty bundle and null strings;
            // onMediCardCode then returns early unless the result is OK.
            case 1111:
                {
                    Bundle extras_;
                    if ((data!= null)&&(data.getExtras()!= null)) {
                        extras_ = data.getExtras();
                    } else {
                        extras_ = new Bundle();
                    }
                    onMediCardCode(resultCode, extras_.getString(MEDI_CARD_CODE_EXTRA), extras_.getString(DATE_OF_BIRTH_EXTRA));
                }
                break;
            default:
                break;
        }
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScanMediCardActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScanMediCardActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), ScanMediCardActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScanMediCardActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // A support fragment wins over a framework fragment, which wins over the context; only
            // the support fragment path passes no start options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity gets no result back, because the
                        // screen is started without a request code.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }

    }

}

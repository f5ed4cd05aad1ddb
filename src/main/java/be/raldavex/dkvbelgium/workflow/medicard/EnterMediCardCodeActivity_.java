/*
 * Extends EnterMediCardCodeActivity to inject beans, the card code extra and the views, and adds a
 * builder that launches it. onCreate makes this activity's notifier current while init_ and
 * super.onCreate run, then restores the previous notifier and sets the content view. Each
 * setContentView overload then notifies, which calls onViewChanged to bind the fields, attach
 * listeners to three buttons and call afterViews. Unlike the document page activity, there is no
 * saved state and no after-extras hook here. The nested IntentBuilder_ writes the code under the
 * key that injectExtras_ reads.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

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
import android.widget.Button;
import android.widget.EditText;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCardListItemView;
import be.raldavex.dkvbelgium.R;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnterMediCardCodeActivity_
    extends EnterMediCardCodeActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The same key names the incoming extra and the digits-only code that doneClick puts back into
     * the result.
     */
    public final static String MEDI_CARD_CODE_EXTRA = "mediCardCode";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers this activity as a listener on the current notifier, so this activity's
        // notifier has to be current while init_ runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The content view is set last, so afterViews runs with mediCardCode already injected.
        setContentView(R.layout.enter_medicard_code);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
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
        // Extras are read before super.onCreate, so afterViews can prefill the code field.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content change binds the views again and calls afterViews again, which adds
        // another mask listener to the code field.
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

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        codeEditText = ((EditText) hasViews.internalFindViewById(R.id.codeEditText));
        mediCardListItemView = ((MediCardListItemView) hasViews.internalFindViewById(R.id.mediCardListItemView));
        dateOfBirthButton = ((Button) hasViews.internalFindViewById(R.id.dateOfBirthButton));
        dateOfBirthEditText = ((EditText) hasViews.internalFindViewById(R.id.dateOfBirthEditText));
        // These two buttons are looked up only to attach listeners; if one is missing from the
        // layout, it gets no handler.
        View view_doneButton = hasViews.internalFindViewById(R.id.doneButton);
        View view_dateOfBirthInfoButton = hasViews.internalFindViewById(R.id.dateOfBirthInfoButton);
        if (view_doneButton!= null) {
            view_doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    doneClick();
                }

            });
        }
        if (view_dateOfBirthInfoButton!= null) {
            view_dateOfBirthInfoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onDateOfBirthInfoTap();
                }

            });
        }
        // The date button uses the field assigned just above rather than a second lookup, and a
        // missing button is skipped.
        if (dateOfBirthButton!= null) {
            dateOfBirthButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showDatePicker();
                }

            });
        }
        // Called last, so every view field it uses is already bound.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(MEDI_CARD_CODE_EXTRA)) {
                // A key present with a null value sets mediCardCode to null, and afterViews then
                // leaves the field blank.
                mediCardCode = extras_.getString(MEDI_CARD_CODE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the field is updated; the code text box is not refilled, because afterViews does
        // not run again here.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnterMediCardCodeActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, EnterMediCardCodeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EnterMediCardCodeActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnterMediCardCodeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch is tried in this order: support fragment, then platform fragment, then an
            // activity context. The support-fragment path passes no options. A context that is not
            // an activity gets a plain startActivity, so no result comes back.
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

        public EnterMediCardCodeActivity_.IntentBuilder_ mediCardCode(String mediCardCode) {
            // Stores the code under MEDI_CARD_CODE_EXTRA, which injectExtras_ reads into
            // mediCardCode.
            return super.extra(MEDI_CARD_CODE_EXTRA, mediCardCode);
        }

    }

}

/*
 * Extends EnterMediCardDetailsActivity with the wiring it relies on. onCreate injects preferences,
 * drawables, colors, the event bus and the user manager, reads the mediCard and newCard intent
 * extras and then any saved state, and only after the superclass onCreate sets the
 * enter_medicard_details layout. Setting the layout fires the notifier, whose onViewChanged
 * callback binds every view field, attaches click and text listeners, and finally calls
 * afterViews. The nested IntentBuilder_ writes the same extra keys that injectExtras_ reads and
 * onSaveInstanceState stores, so those keys tie the three paths together.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardView;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.UserManager_;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnterMediCardDetailsActivity_ extends EnterMediCardDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key shared by the intent builder, injectExtras_, onSaveInstanceState and
     * restoreSavedInstanceState_; the MediCard travels as a Serializable under it, so changing the
     * key breaks reading cards from intents and saved bundles.
     */
    public final static String MEDI_CARD_EXTRA = "mediCard";
    public final static String NEW_CARD_EXTRA = "newCard";
    /**
     * Collects the listeners registered while it is the current static notifier (this activity, in
     * init_) and calls their onViewChanged each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so that registrations made in init_ and
        // in super.onCreate land on it; the previous notifier is put back right after so other
        // components being built keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so injected fields, extras and restored state are
        // already in place when the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, after the old notifier is restored; the setContentView override
        // below then triggers onViewChanged, which binds the views and calls afterViews.
        setContentView(be.raldavex.dkvbelgium.R.layout.enter_medicard_details);
    }

    @SuppressWarnings("unchecked")
    public <T extends android.view.View> T internalFindViewById(int id) {
        // The unchecked cast lets callers receive the view type they assign to; a wrong type fails
        // with ClassCastException at the assignment in onViewChanged, and an id absent from the
        // layout yields null.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        // Registers this activity on the notifier installed in onCreate, which is how
        // onViewChanged gets called once the layout is set.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        singleButtonBackground = ContextCompat.getDrawable(this, R.drawable.rounded_x2);
        rightButtonBackground = ContextCompat.getDrawable(this, R.drawable.rounded_right);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
        // Extras are read first and saved state second, so on recreation the saved mediCard and
        // flags override whatever the intent carried.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant notifies only after the superclass has attached the new
        // hierarchy, so the lookups in onViewChanged find the new views; setting content again
        // rebinds every field from that hierarchy.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for starting this screen from a Context, a platform Fragment or a support
     * Fragment; the fragment variants let startForResult deliver the result to the fragment
     * instead of its activity.
     */
    public static EnterMediCardDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new EnterMediCardDetailsActivity_.IntentBuilder_(context);
    }

    public static EnterMediCardDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new EnterMediCardDetailsActivity_.IntentBuilder_(fragment);
    }

    public static EnterMediCardDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EnterMediCardDetailsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup returns null if the layout lacks that id; the listener setup below checks
        // each button and text field for null, but these plain field assignments do not.
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        firstNameEditText = ((EditText) hasViews.internalFindViewById(R.id.firstNameEditText));
        lastNameEditText = ((EditText) hasViews.internalFindViewById(R.id.lastNameEditText));
        emailEditText = ((EditText) hasViews.internalFindViewById(R.id.emailEditText));
        allergiesEditText = ((EditText) hasViews.internalFindViewById(R.id.allergiesEditText));
        dailyMedicationEditText = ((EditText) hasViews.internalFindViewById(R.id.dailyMedicationEditText));
        dateOfBirthEditText = ((EditText) hasViews.internalFindViewById(R.id.dateOfBirthEditText));
        heightEditText = ((EditText) hasViews.internalFindViewById(R.id.heightEditText));
        weightEditText = ((EditText) hasViews.internalFindViewById(R.id.weightEditText));
        bloodTypeEditText = ((EditText) hasViews.internalFindViewById(R.id.bloodTypeEditText));
        codeEditText = ((EditText) hasViews.internalFindViewById(R.id.codeEditText));
        doctorNameEditText = ((EditText) hasViews.internalFindViewById(R.id.doctorNameEditText));
        doctorPhoneEditText = ((EditText) hasViews.internalFindViewById(R.id.doctorPhoneEditText));
        familyPhoneEditText = ((EditText) hasViews.internalFindViewById(R.id.familyPhoneEditText));
        dateOfBirthButton = ((Button) hasViews.internalFindViewById(R.id.dateOfBirthButton));
        heightButton = ((Button) hasViews.internalFindViewById(R.id.heightButton));
        weightButton = ((Button) hasViews.internalFindViewById(R.id.weightButton));
        bloodTypeButton = ((Button) hasViews.internalFindViewById(R.id.bloodTypeButton));
        deleteButton = ((Button) hasViews.internalFindViewById(R.id.deleteButton));
        doneButton = ((Button) hasViews.internalFindViewById(R.id.doneButton));
        mediCardView = ((MediCardView) hasViews.internalFindViewById(R.id.mediCardView));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        progressTextView = ((TextView) hasViews.internalFindViewById(R.id.progressTextView));
        toolbar = ((android.support.v7.widget.Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // Each button routes its click to a superclass handler: date of birth, height, weight and
        // blood type pickers, then delete and done.
        if (dateOfBirthButton!= null) {
            dateOfBirthButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnterMediCardDetailsActivity_.this.showDatePicker();
                }

            }
            );
        }
        if (heightButton!= null) {
            heightButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnterMediCardDetailsActivity_.this.showHeightPicker();
                }

            }
            );
        }
        if (weightButton!= null) {
            weightButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnterMediCardDetailsActivity_.this.showWeightPicker();
                }

            }
            );
        }
        if (bloodTypeButton!= null) {
            bloodTypeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnterMediCardDetailsActivity_.this.showBloodTypePicker();
                }

            }
            );
        }
        if (deleteButton!= null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnterMediCardDetailsActivity_.this.deleteButtonClick();
                }

            }
            );
        }
        if (doneButton!= null) {
            doneButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EnterMediCardDetailsActivity_.this.doneButtonClick();
                }

            }
            );
        }
        {
            // Each block attaches a watcher whose only work is to call afterTextChange after an
            // edit; beforeTextChanged and onTextChanged stay empty. Nine fields are watched: first
            // name, last name, email, allergies, daily medication, doctor name, doctor phone,
            // family phone and code, while date of birth, height, weight and blood type are not. A
            // setText from code triggers the watcher just like typing.
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.firstNameEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.lastNameEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.emailEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.allergiesEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.dailyMedicationEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.doctorNameEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.doctorPhoneEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.familyPhoneEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        {
            TextView textView = ((TextView) hasViews.internalFindViewById(R.id.codeEditText));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        EnterMediCardDetailsActivity_.this.afterTextChange();
                    }

                }
                );
            }
        }
        // afterViews runs only after every field is bound and every listener attached, so any text
        // it puts into a watched field also reaches afterTextChange.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras returns null when the intent carries none; then mediCard and newCard keep
        // their current values, and afterExtras still runs.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // The containsKey checks keep the current value when a key is missing; a present key
            // holding something other than a MediCard throws ClassCastException on the cast.
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
            if (extras_.containsKey(NEW_CARD_EXTRA)) {
                newCard = extras_.getBoolean(NEW_CARD_EXTRA);
            }
        }
        // afterExtras runs on every injection, including each setIntent call, and in onCreate it
        // runs before saved state is restored.
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the card and the three flags under fixed keys that restoreSavedInstanceState_
        // reads back; the card goes in as a Serializable, so MediCard has to stay serializable.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(MEDI_CARD_EXTRA, mediCard);
        savedInstanceState.putBoolean(NEW_CARD_EXTRA, newCard);
        savedInstanceState.putBoolean("hasBeenEdited", hasBeenEdited);
        savedInstanceState.putBoolean("hasStarted", hasStarted);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the values taken from the extras stand.
        if (savedInstanceState == null) {
            return ;
        }
        // All four values are read without containsKey checks; getBoolean returns false for an
        // absent key and getSerializable returns null.
        mediCard = ((MediCard) savedInstanceState.getSerializable(MEDI_CARD_EXTRA));
        newCard = savedInstanceState.getBoolean(NEW_CARD_EXTRA);
        hasBeenEdited = savedInstanceState.getBoolean("hasBeenEdited");
        hasStarted = savedInstanceState.getBoolean("hasStarted");
    }

    /**
     * Fluent builder over ActivityIntentBuilder; at most one of fragment_ and fragmentSupport_ is
     * set, depending on the constructor used, and that choice decides who receives the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EnterMediCardDetailsActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EnterMediCardDetailsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context, so the fragment must be attached,
            // since getActivity returns null otherwise.
            super(fragment.getActivity(), EnterMediCardDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EnterMediCardDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Dispatch order is support fragment, then platform fragment, then an Activity
            // context, so the result reaches onActivityResult of whoever built the intent. The
            // support fragment path passes no options bundle, unlike the others. A plain Context
            // cannot receive results, so it only starts the activity and requestCode is dropped.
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
            // Returned so callers can chain follow-up calls on the same context after the start.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the card under MEDI_CARD_EXTRA, the key injectExtras_ reads; newCard below does
         * the same with NEW_CARD_EXTRA.
         */
        public EnterMediCardDetailsActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

        public EnterMediCardDetailsActivity_.IntentBuilder_ newCard(boolean newCard) {
            return super.extra(NEW_CARD_EXTRA, newCard);
        }

    }

}

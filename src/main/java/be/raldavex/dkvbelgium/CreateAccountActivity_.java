/*
 * Subclass of CreateAccountActivity that carries out what the base class's annotations declare.
 * onCreate runs init_ with its own notifier in place. init_ builds preferences, resources and
 * singletons, reads extras and restores the saved card. After that, each setContentView triggers
 * onViewChanged, which looks up views, attaches click and text listeners and finally calls
 * afterViews. Only the card goes into instance state, and results for request code 3000 are
 * unpacked and passed to onMediCardRead. IntentBuilder_ adds typed setters for the user name and
 * password extras and starts the screen from a context or from either kind of fragment.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CreateAccountActivity_ extends CreateAccountActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Holds the listeners registered during init_; notifying it runs onViewChanged once a layout
     * is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bundle keys: the first two match the base class's extra fields and the builder's setters,
     * and the last keys the card in both saved state and the reader's result.
     */
    public static final String USER_NAME_EXTRA = "userName";
    public static final String PASSWORD_EXTRA = "password";
    public static final String MEDI_CARD_EXTRA = "mediCard";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The swap covers only init_ and super.onCreate, so registrations made while they run land
        // on this activity's notifier, and the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);

        init_(savedInstanceState);

        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previousNotifier);

        // Setting the layout here runs onViewChanged, and through it afterViews, while still
        // inside onCreate.
        setContentView(R.layout.create_account);

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {

        // The cast is unchecked; a wrong view type shows up as a ClassCastException where the
        // caller assigns the result.
        return (T) findViewById(id);

    }

    private void init_(Bundle savedInstanceState) {

        Resources resources = this.getResources();

        // init_ runs before super.onCreate, so these inherited fields are already set when the
        // superclass's onCreate executes.
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        termsAndConditionsLabel = Html.fromHtml(resources.getString(R.string.confirm_terms_and_conditions));
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);

        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);

        eventBus = EventBus_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);

        // Extras are read before saved state is restored; only the card comes from saved state, so
        // user name and password are always taken from the intent.
        injectExtras_();

        restoreSavedInstanceState_(savedInstanceState);

    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        // Each setContentView overload runs onViewChanged again, so a second call rebinds every
        // view, adds listeners again and repeats afterViews.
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

    public static CreateAccountActivity_.IntentBuilder_ intent(Context context) {

        return new CreateAccountActivity_.IntentBuilder_(context);

    }

    public static CreateAccountActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {

        return new CreateAccountActivity_.IntentBuilder_(fragment);

    }

    public static CreateAccountActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {

        return new CreateAccountActivity_.IntentBuilder_(supportFragment);

    }

    @Override
    public void onViewChanged(HasViews hasViews) {

        // An id missing from the layout leaves its field null; the listeners below are attached
        // only to views that were found.
        searchView = hasViews.internalFindViewById(R.id.searchView);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);

        dateOfBirthButton = hasViews.internalFindViewById(R.id.dateOfBirthButton);
        createAccountButton = hasViews.internalFindViewById(R.id.createAccountButton);

        userNameEditText = hasViews.internalFindViewById(R.id.userNameEditText);
        emailEditText = hasViews.internalFindViewById(R.id.emailEditText);
        firstNameEditText = hasViews.internalFindViewById(R.id.firstNameEditText);
        lastNameEditText = hasViews.internalFindViewById(R.id.lastNameEditText);
        passwordEditText = hasViews.internalFindViewById(R.id.passwordEditText);
        dateOfBirthEditText = hasViews.internalFindViewById(R.id.dateOfBirthEditText);

        min8CharactersCheckBox = hasViews.internalFindViewById(R.id.min8CharactersCheckBox);
        alphanumericCheckBox = hasViews.internalFindViewById(R.id.alphanumericCheckBox);
        mixedCaseCheckBox = hasViews.internalFindViewById(R.id.mixedCaseCheckBox);

        dateOfBirthLayout = hasViews.internalFindViewById(R.id.dateOfBirthLayout);

        View view_userNameInfoButton = hasViews.internalFindViewById(R.id.userNameInfoButton);
        View view_passwordInfoButton = hasViews.internalFindViewById(R.id.passwordInfoButton);
        View view_dateOfBirthInfoButton = hasViews.internalFindViewById(R.id.dateOfBirthInfoButton);

        if (view_userNameInfoButton != null) {

            view_userNameInfoButton.setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View view) {

                        CreateAccountActivity_.this.onUsernameInfoTap();

                    }

                });

        }

        if (view_passwordInfoButton != null) {

            view_passwordInfoButton.setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View view) {

                        CreateAccountActivity_.this.onPasswordInfoTap();

                    }

                });

        }

        if (view_dateOfBirthInfoButton != null) {

            view_dateOfBirthInfoButton.setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View view) {

                        CreateAccountActivity_.this.onDateOfBirthInfoTap();

                    }

                });

        }

        if (createAccountButton != null) {

            createAccountButton.setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View view) {

                        CreateAccountActivity_.this.onCreateButtonTap();

                    }

                });

        }

        if (dateOfBirthButton != null) {

            dateOfBirthButton.setOnClickListener(
                new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View view) {

                        CreateAccountActivity_.this.showDatePicker();

                    }

                });

        }

        // The password listener is attached before afterViews runs, so the setText of a prefilled
        // password there already updates the rule checkboxes.
        TextView textView = hasViews.internalFindViewById(R.id.passwordEditText);

        if (textView != null) {

            textView.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable editable) {

                        CreateAccountActivity_.this.afterPasswordChange(editable);

                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                });

        }

        // Called last, so every field and listener is in place before the base class's setup runs.
        afterViews();

    }

    private void injectExtras_() {

        Bundle extras = getIntent().getExtras();

        // Without extras both fields stay null, which afterViews treats as blank.
        if (extras != null) {

            if (extras.containsKey(USER_NAME_EXTRA)) {

                userName = extras.getString(USER_NAME_EXTRA);

            }

            if (extras.containsKey(PASSWORD_EXTRA)) {

                password = extras.getString(PASSWORD_EXTRA);

            }

        }

    }

    @Override
    public void setIntent(Intent newIntent) {

        super.setIntent(newIntent);
        // Re-reads the extras when a new intent replaces the current one; this alone does not
        // refill the form.
        injectExtras_();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only the card is kept; the picked dateOfBirth is not part of this saved state.
        outState.putSerializable(MEDI_CARD_EXTRA, mediCard);

    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {

        // A first launch has no bundle and leaves mediCard null, which makes onStart open the
        // reader.
        if (savedInstanceState == null)
            return;

        mediCard = ((MediCard) (savedInstanceState.getSerializable(MEDI_CARD_EXTRA)));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 3000 equals REQUEST_CODE_READ_CARD; other codes go only to the superclass.
        if (requestCode != 3000)
            return;

        // A missing intent or extras bundle becomes an empty Bundle, so the card arrives as null
        // and onMediCardRead treats the read as failed.
        onMediCardRead(resultCode, (MediCard) ((data != null) && (data.getExtras() != null) ? data.getExtras() : new Bundle())
            .getSerializable(MEDI_CARD_EXTRA));

    }

    /**
     * The constructor used decides how startForResult launches the screen and where its result is
     * delivered.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {

            super(context, CreateAccountActivity_.class);

        }

        public IntentBuilder_(Fragment fragment) {

            super(fragment.getActivity(), CreateAccountActivity_.class);
            this.fragment = fragment;

        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {

            super(fragmentSupport.getActivity(), CreateAccountActivity_.class);
            this.fragmentSupport = fragmentSupport;

        }

        /**
         * The support fragment is preferred, then the platform fragment, then an Activity context,
         * so the result goes back to the starter. A context that is not an Activity gets a plain
         * start, and no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {

            if (fragmentSupport != null) {

                fragmentSupport.startActivityForResult(intent, requestCode);

            } else {

                if (fragment != null) {

                    fragment.startActivityForResult(intent, requestCode, lastOptions);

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

        /**
         * Values set here end up in the extras that injectExtras_ reads into the matching fields.
         */
        public IntentBuilder_ userName(String extra_) {

            return super.extra(USER_NAME_EXTRA, extra_);

        }

        public IntentBuilder_ password(String extra_) {

            return super.extra(PASSWORD_EXTRA, extra_);

        }

    }

}

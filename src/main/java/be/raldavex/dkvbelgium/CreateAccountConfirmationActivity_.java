/*
 * Sets up a confirmation screen. Before the superclass onCreate runs, it injects resources,
 * singleton beans, preferences and a serialized User. It then inflates the layout, which triggers
 * view lookup and click binding. During onCreate, a private notifier stands in for the global one,
 * so init_ registers this activity as its listener. The previous notifier is restored afterwards.
 * Each setContentView call then notifies that listener, which finds views, wires the login and
 * send buttons and calls initComponents. The User is kept across recreation through the
 * saved-state bundle. A nested builder makes intents that carry the User and starts the screen
 * from an activity, a context or either kind of fragment.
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
import android.widget.EditText;
import android.widget.TextView;

import be.raldavex.dkvbelgium.service.User;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CreateAccountConfirmationActivity_
    extends CreateAccountConfirmationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The same key names the intent extra and the saved-state entry, so a recreated instance reads
     * the slot the intent filled.
     */
    public static final String USER_EXTRA = "user";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier is static, so registerOnViewChangedListener inside init_ attaches to
        // this instance's notifier. Putting back the previous notifier afterwards leaves the
        // global one as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so that injected fields such as eventBus and
        // preferences are already set when superclass code uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier swap is undone. The setContentView overrides notify
        // this activity's own notifier, which runs onViewChanged.
        setContentView(R.layout.create_account_confirmation);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#findViewById(int)
     */
    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result.
        return ((T) findViewById(id));
    }

    /**
     * Extras are injected before saved state is restored, so when the activity is recreated the
     * saved User wins over the intent's User.
     */
    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
        injectExtras_();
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

    public static CreateAccountConfirmationActivity_.IntentBuilder_ intent(Context context) {
        return new CreateAccountConfirmationActivity_.IntentBuilder_(context);
    }

    public static CreateAccountConfirmationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CreateAccountConfirmationActivity_.IntentBuilder_(fragment);
    }

    public static CreateAccountConfirmationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CreateAccountConfirmationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the inflated layout has no view with that id.
        searchView = hasViews.internalFindViewById(R.id.searchView);
        emailTextView = hasViews.internalFindViewById(R.id.emailTextView);
        emailEditText = hasViews.internalFindViewById(R.id.emailEditText);
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        View view_loginButton = hasViews.internalFindViewById(R.id.loginButton);
        View view_sendButton = hasViews.internalFindViewById(R.id.sendButton);
        // The null checks skip click binding for buttons that are absent from the layout.
        if (view_loginButton!= null) {
            view_loginButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onDoneButtonTapped();
                }

            }
            );
        }
        if (view_sendButton!= null) {
            view_sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    onSendButtonTapped();
                }

            }
            );
        }
        // initComponents runs only after every view field is bound, and it runs again on each
        // later setContentView call.
        initComponents();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(USER_EXTRA)) {
                // user changes only when the key is present. Without the key it keeps its current
                // value.
                user = ((User) extras_.getSerializable(USER_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Replacing the intent re-reads its extras, so user follows the newest intent that carries
        // the key.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null user is stored as null and so restores as null.
        outState.putSerializable(USER_EXTRA, user);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // This runs whenever a bundle exists, even when the entry is null, and it overrides any
        // User taken from the intent.
        user = ((User) savedInstanceState.getSerializable(USER_EXTRA));
    }

    /**
     * Builds the launch intent and picks the right starter based on which constructor created it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CreateAccountConfirmationActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, by the matching fragment constructor, and it
         * decides the dispatch in startForResult.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CreateAccountConfirmationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CreateAccountConfirmationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CreateAccountConfirmationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Dispatch priority runs support fragment, then platform fragment, then Activity
            // context, then any other context. A plain context starts the screen without a result
            // callback, because only activities and fragments receive results.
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

        public CreateAccountConfirmationActivity_.IntentBuilder_ user(User user) {
            // Puts the User under USER_EXTRA and returns this builder for chaining.
            return super.extra(USER_EXTRA, user);
        }

    }

}

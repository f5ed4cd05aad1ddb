/*
 * Subclass of LoginActivity that carries out the wiring its annotations ask for. onCreate fills
 * the bean and resource fields in init_. setContentView then inflates the login layout and
 * notifies onViewChanged, which looks up the views, attaches the click handlers and finally calls
 * afterViews. Menu selections and activity results are routed by item id or request code to the
 * annotated methods. IntentBuilder_ starts this activity from a context, an activity or either
 * kind of fragment.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import be.raldavex.dkvbelgium.service.User;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginActivity_ 
        extends LoginActivity
        implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys read from result intents; they match the names in the parent class's
     * OnActivityResult.Extra annotations.
     */
    public static final String MEDI_CARD_EXTRA = "mediCard";
    public static final String USER_EXTRA = "user";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is swapped in as the current one while init_ and super.onCreate
        // run, so listeners registered in that window, including this activity itself, attach to
        // it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the injected fields are already set when the parent's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout goes through the override below, which triggers onViewChanged, and
        // therefore afterViews, before onCreate returns.
        setContentView(R.layout.login);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a caller asking for the wrong view type fails with ClassCastException at
        // its own assignment, not here.
        return ((T) findViewById(id));
    }

    /**
     * Fills the preferences, the drawable and colour resources and the four bean fields, each bean
     * coming from getInstance_ on its own class.
     */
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
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies the listeners after the content is set, so view
        // lookups see the new hierarchy.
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
        // Views are looked up by id. A button missing from the layout is null and gets no click
        // listener.
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        userNameEditText = ((EditText) hasViews.internalFindViewById(R.id.userNameEditText));
        passwordEditText = ((EditText) hasViews.internalFindViewById(R.id.passwordEditText));
        actionMenu = ((ActionMenuView) hasViews.internalFindViewById(R.id.actionMenu));
        View view_loginButton = hasViews.internalFindViewById(R.id.loginButton);
        View view_createAccountButton = hasViews.internalFindViewById(R.id.createAccountButton);
        View view_forgotUsernameButton = hasViews.internalFindViewById(R.id.forgotUsernameButton);
        View view_forgotPasswordButton = hasViews.internalFindViewById(R.id.forgotPasswordButton);
        View view_userNameInfoButton = hasViews.internalFindViewById(R.id.userNameInfoButton);
        View view_passwordInfoButton = hasViews.internalFindViewById(R.id.passwordInfoButton);
        if (view_loginButton != null) {
            view_loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.onLoginButtonTap();
                }
            });
        }
        if (view_createAccountButton != null) {
            view_createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.onCreateButtonTap();
                }
            });
        }
        if (view_forgotUsernameButton != null) {
            view_forgotUsernameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.onForgotUsernameTap();
                }
            });
        }
        if (view_forgotPasswordButton != null) {
            view_forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.onForgotPasswordTap();
                }
            });
        }
        if (view_userNameInfoButton != null) {
            view_userNameInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.onUsernameInfoTap();
                }
            });
        }
        if (view_passwordInfoButton != null) {
            view_passwordInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.onPasswordInfoTap();
                }
            });
        }
        // Called last, after every view field is assigned, because afterViews uses the toolbar and
        // the action menu.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        // Returns true for each language item it handles; other ids fall through to the
        // superclass.
        if (itemId_ == R.id.menuItemDefaultLanguage) {
            menuItemDefaultLanguageClick();
            return true;
        }
        if (itemId_ == R.id.menuItemEnglish) {
            menuItemEnglishClick();
            return true;
        }
        if (itemId_ == R.id.menuItemFrench) {
            menuItemFrenchClick();
            return true;
        }
        if (itemId_ == R.id.menuItemDutch) {
            menuItemDutchClick();
            return true;
        }
        if (itemId_ == R.id.menuItemGerman) {
            menuItemGermanClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent or null extras is replaced by an empty Bundle, so getSerializable yields
        // null and the handler receives null instead of failing here. Cases 1000, 2000 and 3000
        // are the forgot-username, create-account and missing-card request codes; any other code
        // is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                onForgotUsernameResult(resultCode, ((MediCard) (((data == null)||(data.getExtras() == null))?(new Bundle()):data.getExtras()).getSerializable(MEDI_CARD_EXTRA) ));
                break;
            case 2000:
                onCreateAccountResult(resultCode, ((User) (((data == null)||(data.getExtras() == null))?(new Bundle()):data.getExtras()).getSerializable(USER_EXTRA) ));
                break;
            case 3000:
                onMissingCardResult(resultCode, ((MediCard) (((data == null)||(data.getExtras() == null))?(new Bundle()):data.getExtras()).getSerializable(MEDI_CARD_EXTRA) ));
                break;
            default:
                break;
        }
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        /**
         * The fragment constructors use the fragment's host activity as the context but keep the
         * fragment, so the result is delivered to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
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

/*
 * A concrete subclass of SentDocumentsActivity that does the wiring its annotations ask for. It
 * fills inherited beans, colours and preferences, reads the card extra, restores the saved
 * document list, binds views and click handlers, builds the options menu, and offers an intent
 * builder for starting the screen. onCreate runs init_ before the base onCreate so those fields
 * exist first. setContentView then fires the view notifier, whose callback onViewChanged binds the
 * views and finally calls afterViews. The extras are injected again whenever a new intent is set.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SentDocumentsActivity_ extends SentDocumentsActivity implements HasViews, OnViewChangedListener {

  /**
   * The notifier this activity registers on. Every setContentView variant fires it, so the views
   * are rebound after any content change.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public static final String MEDI_CARD_EXTRA = "mediCard";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this activity's notifier current while init_ registers the listener, then restores the
    // previous notifier before the layout is set.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Set only after init_, so afterViews, reached through onViewChanged, already sees the card
    // extra, the beans and the restored list.
    setContentView(R.layout.sent_documents);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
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
    // Extras are read before the saved state is restored. injectExtras_ calls afterExtras, which
    // finishes the activity when no card was passed.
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

  public static SentDocumentsActivity_.IntentBuilder_ intent(Context context) {
    return new SentDocumentsActivity_.IntentBuilder_(context);
  }

  public static SentDocumentsActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new SentDocumentsActivity_.IntentBuilder_(fragment);
  }

  public static SentDocumentsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new SentDocumentsActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    searchView = (MaterialSearchView) hasViews.internalFindViewById(R.id.searchView);
    toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
    listView = (ListView) hasViews.internalFindViewById(R.id.listView);
    noDocumentsView = hasViews.internalFindViewById(R.id.noDocumentsView);
    View view_scanAndSendButton = hasViews.internalFindViewById(R.id.scanAndSendButton);
    if (view_scanAndSendButton!= null) {
      view_scanAndSendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SentDocumentsActivity_.this.scanAndSendButtonClick();
        }
      });
    }
    // afterViews runs last, so every view field it touches is already bound.
    afterViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.sent_documents_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the help item is handled here; other items go to the base class.
    if (item.getItemId() == R.id.menuItemHelp) {
      menuItemHelpClick();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      // The card is read only when its key is present; otherwise the field keeps its current value
      // and afterExtras decides what happens.
      if (extras_.containsKey(MEDI_CARD_EXTRA)) {
        mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
      }
    }
    afterExtras();
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Reads the extras again so a new intent replaces the card, and the null check in afterExtras
    // runs again.
    injectExtras_();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Saved under the same key that restoreSavedInstanceState_ reads.
    savedInstanceState.putSerializable("documents", documents);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    // A first launch has no saved bundle, so the list stays unset until reloadDocuments fills it.
    if (savedInstanceState == null) {
      return;
    }
    documents = ((ArrayList<Document>) savedInstanceState.getSerializable("documents"));
  }

  public static class IntentBuilder_ extends ActivityIntentBuilder<SentDocumentsActivity_.IntentBuilder_> {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, SentDocumentsActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), SentDocumentsActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), SentDocumentsActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Starts from the support fragment if one was given, otherwise from the platform fragment,
      // otherwise from an activity context. A plain context has no way to return a result, so it
      // falls back to startActivity without the request code.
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

    public SentDocumentsActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
      // Stores the card under the key that injectExtras_ reads.
      return super.extra(MEDI_CARD_EXTRA, mediCard);
    }
  }
}

/*
 * A concrete subclass of SentDocumentItem that does the wiring its annotations ask for. It
 * resolves the colour fields, inflates the row layout into itself, looks up the child views and
 * attaches their click listeners. Construction runs init_, which registers this view with its own
 * change notifier. Inflation then fires that notifier, which calls onViewChanged to bind the
 * views. Create rows in code through the static build methods, because they trigger the inflation
 * themselves.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SentDocumentItem_ extends SentDocumentItem implements HasViews, OnViewChangedListener {
  /**
   * Stops the layout from being inflated twice, because both build and the framework can call
   * onFinishInflate.
   */
  private boolean alreadyInflated_ = false;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public SentDocumentItem_(Context context) {
    super(context);
    init_();
  }

  public SentDocumentItem_(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_();
  }

  public SentDocumentItem_(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init_();
  }

  public SentDocumentItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init_();
  }

  @Override
  public void onFinishInflate() {
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      // Inflates the row layout as children of this view, then notifies, so onViewChanged can find
      // the new children.
      inflate(getContext(), R.layout.sent_document_item, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  public static SentDocumentItem build(Context context) {
    SentDocumentItem_ instance = new SentDocumentItem_(context);
    // A view made with new is not inflated from XML, so onFinishInflate is called here by hand.
    // Without this call the child view fields stay null.
    instance.onFinishInflate();
    return instance;
  }

  private void init_() {
    // Makes this instance's notifier the current one while registering, so the listener is added
    // to it and not to a notifier set up by another object. The previous notifier is restored
    // afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Resolved here so that setDocument can pass the ints straight to setTextColor.
    red = ContextCompat.getColor(getContext(), R.color.red);
    orange = ContextCompat.getColor(getContext(), R.color.orange);
    text_green_dark = ContextCompat.getColor(getContext(), R.color.text_green_dark);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  public static SentDocumentItem build(Context context, AttributeSet attrs) {
    SentDocumentItem_ instance = new SentDocumentItem_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  public static SentDocumentItem build(Context context, AttributeSet attrs, int defStyleAttr) {
    SentDocumentItem_ instance = new SentDocumentItem_(context, attrs, defStyleAttr);
    instance.onFinishInflate();
    return instance;
  }

  public static SentDocumentItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    SentDocumentItem_ instance = new SentDocumentItem_(context, attrs, defStyleAttr, defStyleRes);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Fills the fields that setDocument, the swipe handling and the tap handlers rely on.
    retryButton = (ImageButton) hasViews.internalFindViewById(R.id.retryButton);
    swipeLayout = (SwipeLayout) hasViews.internalFindViewById(R.id.swipeLayout);
    nameTextView = (TextView) hasViews.internalFindViewById(R.id.nameTextView);
    createdTextView = (TextView) hasViews.internalFindViewById(R.id.createdTextView);
    statusTextView = (TextView) hasViews.internalFindViewById(R.id.statusTextView);
    View view_trashButton = hasViews.internalFindViewById(R.id.trashButton);
    View view_itemClickTarget = hasViews.internalFindViewById(R.id.itemClickTarget);
    // A listener is attached only when the layout contains that id; a missing view is skipped
    // rather than causing a failure.
    if (retryButton!= null) {
      retryButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          SentDocumentItem_.this.retryClick();
        }
      });
    }
    if (view_trashButton!= null) {
      view_trashButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          SentDocumentItem_.this.trashButtonClick();
        }
      });
    }
    if (view_itemClickTarget!= null) {
      view_itemClickTarget.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          SentDocumentItem_.this.containerClick();
        }
      });
    }
  }
}

/*
 * Subclass of ReadyToSendScannedDocumentActivity that fills the parent's fields, binds its views
 * and clicks, and reroutes some of its methods to other threads. In onCreate, init_ sets
 * preferences, resources and shared objects, reads the mediCard and scannedDocument extras, and
 * then applies saved state. setContentView then fires onViewChanged, which looks up the views,
 * attaches click handlers and calls afterViews. Dropbox and UI callbacks are queued on the main
 * thread. The Google Drive connection and the upload phases run on BackgroundExecutor. The static
 * intent methods return an IntentBuilder_ that puts the two extras under the same keys this class
 * reads back.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.DKVTracking_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;
import be.raldavex.dkvbelgium.UserManager_;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReadyToSendScannedDocumentActivity_
    extends ReadyToSendScannedDocumentActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the intent extras, the saved instance state and IntentBuilder_, so
     * changing one value changes all three.
     */
    public final static String MEDI_CARD_EXTRA = "mediCard";
    public final static String SCANNED_DOCUMENT_EXTRA = "scannedDocument";
    /**
     * Holds the listeners that are registered while init_ runs, which here is only this activity,
     * and tells them when a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the current one and returns the previous one, so the
        // registration inside init_ lands here. The previous notifier is put back after
        // super.onCreate so that later registrations do not.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so injected fields and extras are already set when the
        // parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, which notifies onViewChanged_ listeners, so views are
        // bound and afterViews runs only after the layout exists.
        setContentView(R.layout.ready_to_send_scanned_document);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return ((T) findViewById(id));
    }

    /**
     * Order matters: injectExtras_ calls afterExtras with the intent's values, and only then does
     * restoreSavedInstanceState_ overwrite mediCard and scannedDocument from the saved bundle on
     * recreation.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        dropboxApiKey = resources_.getString(R.string.dropbox_api_key);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        // Each shared helper is obtained through its getInstance_ with this activity as context.
        eventBus = EventBus_.getInstance_(this);
        tracking = DKVTracking_.getInstance_(this);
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

    /**
     * Starts a builder from a plain Context; the result is only delivered back when the context is
     * an Activity (see startForResult).
     */
    public static ReadyToSendScannedDocumentActivity_.IntentBuilder_ intent(Context context) {
        return new ReadyToSendScannedDocumentActivity_.IntentBuilder_(context);
    }

    public static ReadyToSendScannedDocumentActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ReadyToSendScannedDocumentActivity_.IntentBuilder_(fragment);
    }

    public static ReadyToSendScannedDocumentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ReadyToSendScannedDocumentActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        addDocumentView = (hasViews.internalFindViewById(R.id.addDocumentView));
        sendDocumentView = (hasViews.internalFindViewById(R.id.sendDocumentView));
        questionTextView = ((TextView) hasViews.internalFindViewById(R.id.questionTextView));
        addDocumentTextView = ((TextView) hasViews.internalFindViewById(R.id.addDocumentTextView));
        // The send button is not kept in a field; only its click is wired.
        View view_sendButton = (hasViews.internalFindViewById(R.id.sendButton));
        if (addDocumentView!= null) {
            addDocumentView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReadyToSendScannedDocumentActivity_.this.onAddDocumentClick();
                }
            }
            );
        }
        if (view_sendButton!= null) {
            view_sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReadyToSendScannedDocumentActivity_.this.sendButtonClick();
                }
            }
            );
        }
        if (sendDocumentView!= null) {
            // Tapping the whole send area does the same as the send button: both call
            // sendButtonClick.
            sendDocumentView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ReadyToSendScannedDocumentActivity_.this.sendButtonClick();
                }
            }
            );
        }
        afterViews();
    }

    private void injectExtras_() {
        // Only keys that are present overwrite a field; an absent key keeps the current value.
        // afterExtras is called even when the intent has no extras.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
            if (extras_.containsKey(SCANNED_DOCUMENT_EXTRA)) {
                scannedDocument = ((ScannedDocument) extras_.getSerializable(SCANNED_DOCUMENT_EXTRA));
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the extra keys, so restoreSavedInstanceState_ reads them back with the same
        // constants.
        super.onSaveInstanceState(outState);
        outState.putSerializable(MEDI_CARD_EXTRA, mediCard);
        outState.putSerializable(SCANNED_DOCUMENT_EXTRA, scannedDocument);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Restores only on recreation. A key saved as null, or absent, sets the field to null even
        // if the intent had a value.
        if (savedInstanceState == null) {
            return ;
        }
        mediCard = ((MediCard) savedInstanceState.getSerializable(MEDI_CARD_EXTRA));
        scannedDocument = ((ScannedDocument) savedInstanceState.getSerializable(SCANNED_DOCUMENT_EXTRA));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 112:
                onGoogleDriveResolution(resultCode);
                break;
        }
    }

    @Override
    void doConnectDropbox() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReadyToSendScannedDocumentActivity_.super.doConnectDropbox();
            }
        }
        , 0);
    }

    @Override
    void doContinueAfterDropboxAuth() {
        // Queued on the main thread, like doConnectDropbox.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReadyToSendScannedDocumentActivity_.super.doContinueAfterDropboxAuth();
            }
        }
        , 0);
    }

    @Override
    void promptForName() {
        // Queued on the main thread, so a prompt can be requested from a background upload thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReadyToSendScannedDocumentActivity_.super.promptForName();
            }
        }
        , 0);
    }

    @Override
    void popupGoogleDriveErrorAlert(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReadyToSendScannedDocumentActivity_.super.popupGoogleDriveErrorAlert(message);
            }
        }
        , 0);
    }

    @Override
    void incrementFileUploadProgressCounter() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReadyToSendScannedDocumentActivity_.super.incrementFileUploadProgressCounter();
            }
        }
        , 0);
    }

    @Override
    void doSendFinished(final List<FileUploadException> uploadExceptions) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ReadyToSendScannedDocumentActivity_.super.doSendFinished(uploadExceptions);
            }
        }
        , 0);
    }

    @Override
    void doConnectGoogleDrive(final ConnectionCallback connectionCallback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReadyToSendScannedDocumentActivity_.super.doConnectGoogleDrive(connectionCallback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void doSendPhase2ToGoogleDrive(final PdfDocument pdfDoc, final List<FileUploadException> uploadExceptions) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReadyToSendScannedDocumentActivity_.super.doSendPhase2ToGoogleDrive(pdfDoc, uploadExceptions);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void doSendPhase3ToDropbox(final PdfDocument pdfDoc, final List<FileUploadException> uploadExceptions) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ReadyToSendScannedDocumentActivity_.super.doSendPhase3ToDropbox(pdfDoc, uploadExceptions);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ReadyToSendScannedDocumentActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ReadyToSendScannedDocumentActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ReadyToSendScannedDocumentActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ReadyToSendScannedDocumentActivity_.class);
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

        public ReadyToSendScannedDocumentActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            // Stored under MEDI_CARD_EXTRA, which injectExtras_ reads.
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

        public ReadyToSendScannedDocumentActivity_.IntentBuilder_ scannedDocument(ScannedDocument scannedDocument) {
            // Stored under SCANNED_DOCUMENT_EXTRA, which injectExtras_ reads.
            return super.extra(SCANNED_DOCUMENT_EXTRA, scannedDocument);
        }

    }

}

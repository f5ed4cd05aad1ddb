/*
 * Extends ImportDocumentActivity to fill in its fields, views, extras, saved state, activity
 * results and threading at runtime. onCreate sets resources, singletons and the MediCard extra
 * before the parent's onCreate runs. Setting the content view then binds the views and triggers
 * afterViews. Methods meant for the UI thread are posted to it, and upload, download and chooser
 * work is pushed to a background executor, with failures handed to the default uncaught exception
 * handler. The Dropbox and Google Drive choosers first go through a permission dispatcher, using
 * one shared flag to decide which branch a call takes. IntentBuilder_ builds the launch intent
 * that carries the MediCard.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.DKVTracking_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.MediCardView;
import be.raldavex.dkvbelgium.PdfDocument;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.UserManager_;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.InputStream;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImportDocumentActivity_
    extends ImportDocumentActivity
    implements HasViews, OnViewChangedListener {


    /**
     * Key for the MediCard, used both for the launch intent extra and for the saved instance state
     * bundle.
     */
    public final static String MEDI_CARD_EXTRA = "mediCard";
    /**
     * Collects this activity as a listener during init_ and, when notified, calls onViewChanged so
     * the view fields get bound.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Shared by presentGoogleDriveChooser and presentDropboxChooser: false means the next call
     * goes to the permission dispatcher, true means it runs the chooser itself; each branch flips
     * it and onRequestPermissionsResult resets it.
     */
    private boolean permissionDispatcherCalled_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is the active one only while init_ and the parent's onCreate run, so the
        // registration in init_ lands on it; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored; the override below then notifies onViewChanged, so
        // the views are bound and afterViews runs at the end of onCreate.
        setContentView(R.layout.import_document);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong T shows up as a ClassCastException at the caller, and an id that
        // is not in the layout gives null.
        return (T) findViewById(id);
    }

    /**
     * Runs before super.onCreate, so the parent's onCreate sees every injected field already set.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        dropboxApiKey = resources_.getString(R.string.dropbox_api_key);
        dropboxSecret = resources_.getString(R.string.dropbox_secret);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        tracking = DKVTracking_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
        // Extras are read before saved state, so after a recreation the saved MediCard replaces
        // the one from the intent; afterExtras still runs before that restore.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so setting the content again rebinds the views
        // and runs afterViews again.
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
     * Entry points for launching this screen; pair them with IntentBuilder_.mediCard to pass the
     * card.
     */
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
        // Each lookup yields null if the current layout has no view with that id.
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
        mediCardView = ((MediCardView) hasViews.internalFindViewById(R.id.mediCardView));
        // The click handler is attached only when the list exists; it casts the adapter's item at
        // the clicked position to Item and hands it to listViewItemClick.
        if (listView!= null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImportDocumentActivity_.this.listViewItemClick(((Item) parent.getAdapter().getItem(position)));
                }
            });
        }
        // Called last, once all four view fields are set.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // Without the key the current mediCard is kept, which matters when setIntent
            // re-injects from a newer intent.
            if (extras_.containsKey(MEDI_CARD_EXTRA)) {
                mediCard = ((MediCard) extras_.getSerializable(MEDI_CARD_EXTRA));
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Replacing the intent re-reads the extras and runs afterExtras again.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(MEDI_CARD_EXTRA, mediCard);
        // The pending flags are saved under their field names; the restore step reads them back
        // and gets false for any key that is missing.
        savedInstanceState.putBoolean("openDropboxPending", openDropboxPending);
        savedInstanceState.putBoolean("openGoogleDrivePending", openGoogleDrivePending);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start there is nothing to restore, so the intent extra stands.
        if (savedInstanceState == null) {
            return;
        }
        mediCard = ((MediCard) savedInstanceState.getSerializable(MEDI_CARD_EXTRA));
        openDropboxPending = savedInstanceState.getBoolean("openDropboxPending");
        openGoogleDrivePending = savedInstanceState.getBoolean("openGoogleDrivePending");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes each result by request code to its handler; any other code is ignored after the
        // parent has seen it.
        switch (requestCode) {
            case 122:
                onGoogleDriveResolution(resultCode);
                break;
            case 123:
                onDropboxFileChooser(resultCode, data);
                break;
            case 124:
                onGoogleDriveChooser(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    void popupGoogleDriveErrorAlert(final String message) {
        // Always posted to the UI thread, even when called from it, so the alert shows after the
        // current task returns rather than inline.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImportDocumentActivity_.super.popupGoogleDriveErrorAlert(message);
            }
        }, 0L);
    }

    @Override
    void showProgressDialog(final long totalFileSize) {
        // Runs inline on the main thread and posts otherwise, so a caller on the main thread sees
        // the dialog shown before this returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(totalFileSize);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ImportDocumentActivity_.super.showProgressDialog(totalFileSize);
                }
            }, 0L);
        }
    }

    @Override
    void showDocumentProcessingError() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDocumentProcessingError();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ImportDocumentActivity_.super.showDocumentProcessingError();
                }
            }, 0L);
        }
    }

    @Override
    void promptForNameAndSend(final InputStream optContents) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.promptForNameAndSend(optContents);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ImportDocumentActivity_.super.promptForNameAndSend(optContents);
                }
            }, 0L);
        }
    }

    @Override
    void sendDocument(final PdfDocument document) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.sendDocument(document);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ImportDocumentActivity_.super.sendDocument(document);
                }
            }, 0L);
        }
    }

    @Override
    void doSendFinished(final List<FileUploadException> exceptions) {
        // Like popupGoogleDriveErrorAlert, this always posts, so the result is handled after the
        // calling task ends.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImportDocumentActivity_.super.doSendFinished(exceptions);
            }
        }, 0L);
    }

    @Override
    void presentGoogleDriveChooser() {
        // Example: the first call, with the flag false, sets it and asks the dispatcher; a second
        // call while it is true clears it and starts the parent's chooser on a background thread.
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            ImportDocumentActivityPermissionsDispatcher.presentGoogleDriveChooserWithPermissionCheck(this);
        } else {
            permissionDispatcherCalled_ = false;
            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    try {
                        ImportDocumentActivity_.super.presentGoogleDriveChooser();
                    } catch (Throwable e) {
                        // Failures on the background thread are handed to the process-wide default
                        // handler instead of being dropped.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
        }
    }

    @Override
    void ensureLocalFileContinueToPromptForNameAndSend(final Uri fileUri, final long expectedMaxFileSize) {
        // The parent's work runs off the UI thread; any UI step from it must go through the
        // posting overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ImportDocumentActivity_.super.ensureLocalFileContinueToPromptForNameAndSend(fileUri, expectedMaxFileSize);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void downloadPdfDocument(final String name, final String mediCardCode, final InputStream optContents) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ImportDocumentActivity_.super.downloadPdfDocument(name, mediCardCode, optContents);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void doSendPhase2ToGoogleDrive(final PdfDocument document, final List<FileUploadException> exceptions) {
        // Phases 2 and 3 each run as their own background task, and both receive the exceptions
        // list passed in.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ImportDocumentActivity_.super.doSendPhase2ToGoogleDrive(document, exceptions);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void doSendPhase3ToDropbox(final PdfDocument document, final List<FileUploadException> exceptions) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ImportDocumentActivity_.super.doSendPhase3ToDropbox(document, exceptions);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImportDocumentActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        // Cleared after forwarding, so the next chooser call asks the dispatcher again.
        this.permissionDispatcherCalled_ = false;
    }

    @Override
    void presentDropboxChooser() {
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            ImportDocumentActivityPermissionsDispatcher.presentDropboxChooserWithPermissionCheck(this);
        } else {
            permissionDispatcherCalled_ = false;
            // Unlike the Google Drive path, the Dropbox chooser runs on the calling thread.
            super.presentDropboxChooser();
        }
    }

    /**
     * Builds the intent for this activity and starts it from a context, a framework fragment or a
     * support fragment, so the result comes back to whichever one started it.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ImportDocumentActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ImportDocumentActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ImportDocumentActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then framework fragment, then an Activity
            // context; a plain context cannot receive a result, so it just starts the activity and
            // requestCode is unused.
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

        public ImportDocumentActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            // Stored under MEDI_CARD_EXTRA, the key injectExtras_ reads.
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

    }

}

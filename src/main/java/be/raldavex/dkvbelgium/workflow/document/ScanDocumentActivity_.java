/*
 * Subclass of ScanDocumentActivity that fills the parent's fields, binds its camera and crop views
 * and buttons, and tracks the scan state. onCreate installs this activity's notifier, runs init_,
 * which sets fullscreen, reads extras and restores state, and then sets the layout so
 * onViewChanged can bind views and call afterViews. Results from two child requests, 1000 and
 * 2000, are unpacked and passed to onDocumentScanned and onScansVerified. doStartScanning is
 * routed once through ScanDocumentActivityPermissionsDispatcher, and a flag tells the first call
 * apart from the dispatcher's call back into it.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.DKVTracking_;
import be.raldavex.dkvbelgium.EventBus_;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;
import be.raldavex.dkvbelgium.camera.DocumentScannerView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScanDocumentActivity_
    extends ScanDocumentActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Read only from the result data of request 1000; it is not saved or set by IntentBuilder_.
     */
    public final static String SCAN_NEXT_DOCUMENT_EXTRA = "scanNextDocument";
    public final static String MEDI_CARD_EXTRA = "mediCard";
    public final static String SCANNED_DOCUMENT_EXTRA = "scannedDocument";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same notifier swap as in the other activities: listeners registered in init_ go to
        // onViewChangedNotifier_, and the previous notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers onViewChanged through the override below, so views are bound after the layout
        // exists.
        setContentView(R.layout.scan_document);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Same order as elsewhere: afterExtras sees the intent's values before
     * restoreSavedInstanceState_ replaces them on recreation.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        preferences = new DKVPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        settings_bar_icon = ContextCompat.getDrawable(this, R.drawable.settings_bar_icon);
        // Platform duration for short animations, in milliseconds.
        shortAnimationDuration = resources_.getInteger(android.R.integer.config_shortAnimTime);
        transparent = ContextCompat.getColor(this, R.color.transparent);
        background_beige_dark = ContextCompat.getColor(this, R.color.background_beige_dark);
        eventBus = EventBus_.getInstance_(this);
        tracking = DKVTracking_.getInstance_(this);
        // Sets FLAG_FULLSCREEN in both value and mask. It is applied before super.onCreate
        // and before any content view exists.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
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

    public static ScanDocumentActivity_.IntentBuilder_ intent(Context context) {
        return new ScanDocumentActivity_.IntentBuilder_(context);
    }

    public static ScanDocumentActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ScanDocumentActivity_.IntentBuilder_(fragment);
    }

    public static ScanDocumentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ScanDocumentActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        imageView = ((CropImageView) hasViews.internalFindViewById(R.id.imageView));
        actionButtonContainer = (hasViews.internalFindViewById(R.id.actionButtonContainer));
        scannerView = ((DocumentScannerView) hasViews.internalFindViewById(R.id.scannerView));
        scanButton = ((ImageButton) hasViews.internalFindViewById(R.id.scanButton));
        lightningBoltButton = ((ImageButton) hasViews.internalFindViewById(R.id.lightningBoltButton));
        helpButton = ((ImageButton) hasViews.internalFindViewById(R.id.helpButton));
        leftActionButton = ((Button) hasViews.internalFindViewById(R.id.leftActionButton));
        rightActionButton = ((Button) hasViews.internalFindViewById(R.id.rightActionButton));
        if (leftActionButton!= null) {
            leftActionButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScanDocumentActivity_.this.leftActionClick();
                }
            }
            );
        }
        if (rightActionButton!= null) {
            rightActionButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScanDocumentActivity_.this.rightActionClick();
                }
            }
            );
        }
        if (scanButton!= null) {
            scanButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScanDocumentActivity_.this.onScanButtonTap();
                }
            }
            );
        }
        if (lightningBoltButton!= null) {
            lightningBoltButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScanDocumentActivity_.this.lightningBoltClick();
                }
            }
            );
        }
        if (helpButton!= null) {
            helpButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScanDocumentActivity_.this.menuItemHelpClick();
                }
            }
            );
        }
        afterViews();
    }

    private void injectExtras_() {
        // Fills only mediCard and scannedDocument; keys that are absent leave the fields as they
        // are. afterExtras always runs.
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
        // The two booleans use literal keys that are not shared with IntentBuilder_, so they live
        // only across recreation.
        super.onSaveInstanceState(outState);
        outState.putSerializable(MEDI_CARD_EXTRA, mediCard);
        outState.putSerializable(SCANNED_DOCUMENT_EXTRA, scannedDocument);
        outState.putBoolean("lightningBoltSelected", lightningBoltSelected);
        outState.putBoolean("pageScanned", pageScanned);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // getBoolean returns false for a missing key, so on recreation an absent flag restores as
        // false.
        if (savedInstanceState == null) {
            return ;
        }
        mediCard = ((MediCard) savedInstanceState.getSerializable(MEDI_CARD_EXTRA));
        scannedDocument = ((ScannedDocument) savedInstanceState.getSerializable(SCANNED_DOCUMENT_EXTRA));
        lightningBoltSelected = savedInstanceState.getBoolean("lightningBoltSelected");
        pageScanned = savedInstanceState.getBoolean("pageScanned");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                Bundle scannedDocumentExtras = ((data == null)||(data.getExtras() == null))?new Bundle():data.getExtras();
                boolean scanNextDocument = scannedDocumentExtras.getBoolean(SCAN_NEXT_DOCUMENT_EXTRA);
                onDocumentScanned(resultCode, scanNextDocument);
                break;
            case 2000:
                Bundle verifyPageExtras = ((data == null)||(data.getExtras() == null))?new Bundle():data.getExtras();
                ScannedDocument updatedScannedDocument = ((ScannedDocument) verifyPageExtras.getSerializable(SCANNED_DOCUMENT_EXTRA));
                onScansVerified(resultCode, updatedScannedDocument);
                break;
        }
    }

    /**
     * False means the next doStartScanning call comes from the app and must go through the
     * permission check; true means the dispatcher is calling back after the check.
     */
    private boolean permissionDispatcherCalled_;

    @Override
    void doStartScanning() {
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            ScanDocumentActivityPermissionsDispatcher.doStartScanningWithPermissionCheck(this);
        } else {
            permissionDispatcherCalled_ = false;
            super.doStartScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScanDocumentActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        permissionDispatcherCalled_ = false;
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScanDocumentActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScanDocumentActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScanDocumentActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScanDocumentActivity_.class);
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

        public ScanDocumentActivity_.IntentBuilder_ mediCard(MediCard mediCard) {
            // Written under MEDI_CARD_EXTRA, which injectExtras_ reads.
            return super.extra(MEDI_CARD_EXTRA, mediCard);
        }

        public ScanDocumentActivity_.IntentBuilder_ scannedDocument(ScannedDocument scannedDocument) {
            // Written under SCANNED_DOCUMENT_EXTRA, which injectExtras_ reads.
            return super.extra(SCANNED_DOCUMENT_EXTRA, scannedDocument);
        }

    }

}

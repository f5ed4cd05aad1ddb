package be.raldavex.dkvbelgium.workflow.document;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import be.raldavex.dkvbelgium.CropImageViewAware;
import be.raldavex.dkvbelgium.DKVActivity;
import be.raldavex.dkvbelgium.DKVTracking;
import be.raldavex.dkvbelgium.MediCard;
import be.raldavex.dkvbelgium.R;
import be.raldavex.dkvbelgium.ScannedDocument;
import be.raldavex.dkvbelgium.camera.DocumentScannerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntegerRes;
import org.apache.commons.io.IOUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Scans the pages of a paper document with the camera. A captured picture is shown in the crop
 * view; validate saves the cropped page into scannedDocument and has it verified, retake goes back
 * to the camera. A kept page leads to the scanned pages screen.
 */
@EActivity(R.layout.scan_document)
@RuntimePermissions
@Fullscreen
public class ScanDocumentActivity extends DKVActivity {

    /**
     * Must match the codes ScanDocumentActivity_ routes to onDocumentScanned and onScansVerified.
     */
    private static final int REQUEST_CODE_SCANNED_DOCUMENT = 1000;
    private static final int REQUEST_CODE_VERIFY_PAGE = 2000;

    /**
     * Nothing is cached: a retake writes the same capture file, which must be read again.
     */
    private static final DisplayImageOptions CAPTURE_DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .build();

    @Extra
    @InstanceState
    MediCard mediCard;

    @Extra
    @InstanceState
    ScannedDocument scannedDocument;

    /**
     * Flash on or off.
     */
    @InstanceState
    boolean lightningBoltSelected;

    /**
     * A captured picture is shown and waits for validate or retake.
     */
    @InstanceState
    boolean pageScanned;

    @IntegerRes(android.R.integer.config_shortAnimTime)
    int shortAnimationDuration;

    @Bean
    DKVTracking tracking;

    @ViewById
    CropImageView imageView;

    @ViewById
    View actionButtonContainer;

    @ViewById
    DocumentScannerView scannerView;

    @ViewById
    ImageButton scanButton;

    @ViewById
    ImageButton lightningBoltButton;

    @ViewById
    ImageButton helpButton;

    @ViewById
    Button leftActionButton;

    @ViewById
    Button rightActionButton;

    /**
     * Set once the camera permission is held; the camera is then reopened on each resume.
     */
    private boolean scanning;

    @AfterExtras
    void afterExtras() {
        if (mediCard == null) {
            Log.e("XXX", "mediCard extra must not be null");
            finish();
        } else if (scannedDocument == null) {
            Log.e("XXX", "scannedDocument extra must not be null");
            finish();
        }
    }

    @AfterViews
    void afterViews() {
        if (isFinishing()) {
            return;
        }
        lightningBoltButton.setSelected(lightningBoltSelected);
        scannerView.setFlash(lightningBoltSelected);
        // After a restart the capture may be gone with the cache.
        if (pageScanned && !getCaptureFile().exists()) {
            pageScanned = false;
        }
        showState();
        doStartScanning();
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void doStartScanning() {
        scanning = true;
        if (!pageScanned) {
            scannerView.start();
        }
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    void cameraPermissionDenied() {
        // Nothing can be scanned without the camera.
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.permission_rationale_camera)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scanning && !pageScanned) {
            scannerView.start();
        }
    }

    @Override
    protected void onPause() {
        // The camera is given back while another screen is in front.
        scannerView.stop();
        super.onPause();
    }

    @Click(R.id.scanButton)
    void onScanButtonTap() {
        scannerView.takePicture(this::onPictureTaken);
    }

    private void onPictureTaken(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e("XXX", "The camera returned no picture");
            return;
        }
        try {
            writeJpeg(bitmap, getCaptureFile());
        } catch (IOException e) {
            Log.e("XXX", "Unable to store the captured picture", e);
            return;
        }
        scannerView.stop();
        pageScanned = true;
        showState();
    }

    @Click(R.id.lightningBoltButton)
    void lightningBoltClick() {
        lightningBoltSelected = !lightningBoltSelected;
        lightningBoltButton.setSelected(lightningBoltSelected);
        scannerView.setFlash(lightningBoltSelected);
    }

    @Click(R.id.helpButton)
    void menuItemHelpClick() {
        new AlertDialog.Builder(this, R.style.DKVDialogTheme)
                .setMessage(R.string.scan_document_help_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Retake: the captured picture is dropped and the camera comes back.
     */
    @Click(R.id.leftActionButton)
    void leftActionClick() {
        tracking.logDeleteImage();
        getCaptureFile().delete();
        pageScanned = false;
        showState();
        doStartScanning();
    }

    /**
     * Validate: the cropped picture becomes the document's last page, which is then verified.
     */
    @Click(R.id.rightActionButton)
    void rightActionClick() {
        Bitmap page = imageView.getCroppedImage();
        if (page == null) {
            return;
        }
        try {
            scannedDocument.addPage(this, page);
        } catch (IOException e) {
            Log.e("XXX", "Unable to store the scanned page", e);
            return;
        }
        tracking.logAcceptImage();
        getCaptureFile().delete();
        pageScanned = false;
        showState();

        VerifyScannedDocumentPageActivity_.intent(this)
                .scannedDocument(scannedDocument)
                .startForResult(REQUEST_CODE_VERIFY_PAGE);
    }

    /**
     * Keep shows the pages scanned so far; delete has removed the last page and the camera is back
     * for another try.
     */
    @OnActivityResult(REQUEST_CODE_VERIFY_PAGE)
    void onScansVerified(int resultCode, @OnActivityResult.Extra("scannedDocument") ScannedDocument updatedScannedDocument) {
        if (updatedScannedDocument != null) {
            scannedDocument = updatedScannedDocument;
        }
        if (resultCode == RESULT_OK) {
            ScannedDocumentActivity_.intent(this)
                    .mediCard(mediCard)
                    .scannedDocument(scannedDocument)
                    .showNewButton(true)
                    .startForResult(REQUEST_CODE_SCANNED_DOCUMENT);
        }
    }

    /**
     * The pages screen returns here only when it is left: cancelled means the scan was discarded,
     * unless a send stored it (as failed), so that My documents can retry it.
     */
    @OnActivityResult(REQUEST_CODE_SCANNED_DOCUMENT)
    void onDocumentScanned(int resultCode, @OnActivityResult.Extra("scanNextDocument") boolean scanNextDocument) {
        if (resultCode == RESULT_OK && scanNextDocument) {
            scannedDocument = new ScannedDocument(mediCard.getCode(), scannedDocument.getType());
            return;
        }
        if (resultCode != RESULT_OK && !scannedDocument.isSaved(this)) {
            scannedDocument.delete(this);
        }
        finish();
    }

    /**
     * Shows either the camera with its buttons, or the captured picture loading into the crop
     * view; ScanDocumentImageLoadingListener shows the action buttons once it is in.
     */
    private void showState() {
        int cameraVisibility = pageScanned ? View.INVISIBLE : View.VISIBLE;
        scannerView.setVisibility(cameraVisibility);
        scanButton.setVisibility(cameraVisibility);
        lightningBoltButton.setVisibility(cameraVisibility);
        helpButton.setVisibility(cameraVisibility);
        actionButtonContainer.setVisibility(View.GONE);
        imageView.setVisibility(pageScanned ? View.VISIBLE : View.GONE);
        if (pageScanned) {
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(shortAnimationDuration);
            ImageLoader.getInstance().displayImage(Uri.fromFile(getCaptureFile()).toString(),
                    new CropImageViewAware(imageView), CAPTURE_DISPLAY_OPTIONS,
                    new ScanDocumentImageLoadingListener(this));
        }
    }

    private File getCaptureFile() {
        return new File(getCacheDir(), "scan-" + scannedDocument.getId() + ".jpg");
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Unable to encode " + file);
            }
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}

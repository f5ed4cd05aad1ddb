/*
 * Image-loading callback for ScanDocumentActivity. Only a completed load has an effect: it
 * relabels the right action button with the validate string and makes the action button container
 * visible. Start, failure and cancellation do nothing.
 */
package be.raldavex.dkvbelgium.workflow.document;

import android.graphics.Bitmap;
import android.view.View;

import be.raldavex.dkvbelgium.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ScanDocumentImageLoadingListener
        implements ImageLoadingListener
{

    /**
     * The activity's view fields are used directly, so they must already be bound by onViewChanged
     * when a load completes, or a NullPointerException follows.
     */
    final ScanDocumentActivity activity;

    ScanDocumentImageLoadingListener(ScanDocumentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        activity.rightActionButton.setText(R.string.validate);
        activity.actionButtonContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

}

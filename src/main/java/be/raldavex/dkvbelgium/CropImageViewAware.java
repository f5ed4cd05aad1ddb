/*
 * Lets Universal Image Loader deliver images into a cropping view. Drawables are turned into
 * bitmaps, because the cropping view is fed only through setImageBitmap here.
 */
package be.raldavex.dkvbelgium;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

public class CropImageViewAware extends ViewAware {

  public CropImageViewAware(com.theartofdev.edmodo.cropper.CropImageView imageView) {
    super(imageView);
  }

  @Override
  public com.theartofdev.edmodo.cropper.CropImageView getWrappedView() {
    return cast(super.getWrappedView());
  }

  @Override
  protected void setImageDrawableInto(Drawable drawable, View view) {
    // Returns without drawing when no view is available.
    if (view == null) {
      return;
    }

    Bitmap drawableAsBitmap = Utils.drawableToBitmap(drawable);
    setImageBitmapInto(drawableAsBitmap, view);
  }

  @Override
  protected void setImageBitmapInto(Bitmap bitmap, View view) {
    cast(view).setImageBitmap(bitmap);
  }

  /**
   * Throws ClassCastException if the view is not a CropImageView.
   */
  private com.theartofdev.edmodo.cropper.CropImageView cast(View view) {
    return (com.theartofdev.edmodo.cropper.CropImageView) view;
  }
}

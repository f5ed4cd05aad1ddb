package be.raldavex.dkvbelgium.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Live preview of the back camera (android.hardware.Camera) for scanning paper documents. start()
 * opens the camera and shows its preview, stop() releases it, takePicture() hands the captured
 * JPEG on as an upright Bitmap.
 */
public class DocumentScannerView extends FrameLayout implements SurfaceHolder.Callback {

    public interface PictureCallback {
        /**
         * bitmap is null when the camera returned no decodable image.
         */
        void onPictureTaken(Bitmap bitmap);
    }

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private int rotation;
    private boolean flash;

    public DocumentScannerView(Context context) {
        super(context);
        init(context);
    }

    public DocumentScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DocumentScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the first back-facing camera and starts its preview. Does nothing when already started
     * or when the device has no back camera.
     */
    public void start() {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            Log.e("XXX", "No back camera to scan with");
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("XXX", "Unable to open the camera", e);
            return;
        }

        // The sensor's orientation relative to the screen: the preview and the pictures are turned
        // by this much so that they show upright.
        rotation = (info.orientation - getDisplayDegrees() + 360) % 360;
        camera.setDisplayOrientation(rotation);
        applyFlash();
        try {
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("XXX", "Unable to start the camera preview", e);
        }
    }

    public void stop() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
        if (camera != null) {
            applyFlash();
        }
    }

    /**
     * Captures a picture and hands it on, on the main thread. Without an open camera nothing is
     * captured and the callback is not called.
     */
    public void takePicture(final PictureCallback callback) {
        if (camera == null) {
            return;
        }
        final int pictureRotation = rotation;
        camera.takePicture(null, null, (data, pictureCamera) -> {
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && pictureRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(pictureRotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            callback.onPictureTaken(bitmap);
        });
    }

    private void applyFlash() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    private int getDisplayDegrees() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // A preview started before the surface existed is shown on it from now on.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e("XXX", "Unable to show the camera preview", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }
}

/*
 * Shows the camera's live preview inside a surface and saves each shot as a JPEG file. The
 * activity drives it. resumePreview opens the camera and starts the preview once the surface
 * exists, takePicture shoots and passes the saved path back, and the static releaseCamera frees
 * the camera. The camera is kept in a static field that every instance shares. The surface
 * callbacks set surfaceReady, so a resumePreview call made before the surface is created only
 * opens the camera, and surfaceCreated finishes the job.
 */
package com.brarorex.app.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.brarorex.app.R;
import com.brarorex.app.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera's live picture on the camera screen. It opens the camera, shows its preview and saves
 * each shot as a JPEG file in the image folder, then hands the file's path to the activity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /** No shot is taken with less free space than this, in MiB. */
    private static final long MIN_FREE_MB = 5;

    /**
     * Static, so the open camera outlives any one view instance; it stays open until releaseCamera
     * sets it back to null.
     */
    private static Camera camera;

    private final CameraActivity activity;
    private final ToastBoxer toastBoxer = new ToastBoxer();
    /** The preview can be shown only on a created surface; until then the camera is only opened. */
    private boolean surfaceReady;

    public CameraPreview(CameraActivity activity) {
        super(activity);
        this.activity = activity;
        getHolder().addCallback(this);
    }

    /**
     * Can be called repeatedly: an already opened camera is reused, and a failed open shows a
     * toast and leaves camera null, so takePicture then does nothing.
     */
    void resumePreview() {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
        } catch (RuntimeException e) {
            showToast(R.string.failed_to_open_camera_1);
            return;
        }
        if (!surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            showToast(R.string.failed_to_start_camera_preview);
        }
    }

    /**
     * Skipped when there is no camera or the activity is busy; a negative free-space value does
     * not block the shot.
     */
    void takePicture() {
        if (camera == null || activity.isBusy()) {
            return;
        }
        long free = activity.freeMemory();
        if (free >= 0 && free < MIN_FREE_MB) {
            showToast(R.string.failed_to_save_image);
            return;
        }
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    // Runs once the JPEG bytes arrive; if the file cannot be created or written, a
                    // toast is shown and the activity is not given a path.
                    try {
                        File file = Util.createImageFile(null, null);
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(data);
                        } finally {
                            out.close();
                        }
                        activity.broadcastFile(file, true, false);
                        activity.onPictureTaken(file.getAbsolutePath());
                    } catch (IOException e) {
                        showToast(R.string.failed_to_save_photo);
                    }
                }
            });
        } catch (RuntimeException e) {
            showToast(R.string.failed_to_take_picture);
        }
    }

    static void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Cancels the previous toast first, so repeated errors replace each other instead of queueing
     * up.
     */
    private void showToast(int resId) {
        if (toastBoxer.toast != null) {
            toastBoxer.toast.cancel();
        }
        toastBoxer.toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
        toastBoxer.toast.show();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        resumePreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Clearing surfaceReady stops later resumePreview calls from attaching the preview to a
     * surface that no longer exists.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        activity.releasePreview();
    }
}

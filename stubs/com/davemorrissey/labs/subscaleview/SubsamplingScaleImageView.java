// Stand-in for SubsamplingScaleImageView (pre-3.0, com.davemorrissey.labs.subscaleview): an
// ImageView that decodes an image file, subsampled down to about the screen's size, and turns it
// by the given angle or, with ORIENTATION_USE_EXIF, by the file's EXIF orientation.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class SubsamplingScaleImageView extends ImageView {
    public static final int ORIENTATION_USE_EXIF = -1;

    private int orientation;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** An angle in degrees, or ORIENTATION_USE_EXIF. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The stub decodes one downsampled bitmap at once on the calling thread, and plain ImageView
     * gives no pinch zoom or pan. The library loads tiles in the background at rising detail as
     * the user zooms.
     */
    public void setImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * screen)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int degrees = orientation;
        if (orientation == ORIENTATION_USE_EXIF) {
            degrees = 0;
            try {
                int exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException e) {
                // no EXIF: shown as stored
            }
        }
        if (bitmap != null && degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        setImageBitmap(bitmap);
    }
}

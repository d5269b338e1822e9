/*
 * Runs a multi-shot capture screen. A CameraPreview sits inside the preview frame, and the shutter
 * button asks it to take a picture. onPictureTaken receives each saved image path, records it in
 * fileUris and opens ViewShotActivity for review. The result code that comes back decides what
 * happens next: delete every shot, delete the newest one, save them all as one receipt, or keep
 * shooting with a half-transparent strip of the last shot laid over the preview. fileUris is kept
 * across activity recreation through the instance-state bundle.
 */
package com.brarorex.app.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brarorex.app.R;
import com.brarorex.app.Util;
import com.brarorex.app.db.DBUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class CameraActivity extends Activity {
	private boolean busy = false;

	private CameraPreview preview;

	/**
	 * File URI strings of this session's pictures, in capture order. Entries are only appended at
	 * the end and only removed from the end, so the last entry is always the newest shot, which
	 * DISCARD_LAST deletes and showThumbnail draws.
	 */
	private ArrayList fileUris = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

		// The preview is created here and added to the frame, so the frame's layout decides where
		// the camera image is drawn.
		preview = new CameraPreview(this);
        ViewGroup previewFrame = (ViewGroup)findViewById(R.id.camera_preview_frame);
        previewFrame.addView(preview);
        // When the activity is recreated, this puts back the URIs that onSaveInstanceState stored.
        // The key is written only for a non-empty list, so res can be null.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")ArrayList<String> res = savedInstanceState.getStringArrayList(ViewShotActivity.MEMBER_FILE_URIS);
            if (res != null) {
                fileUris.addAll(res);
            }
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		// Runs every time the activity comes to the front, including the return from
		// ViewShotActivity, so the preview restarts after each review.
		preview.resumePreview();
    }

    public void onTakePhotoClick(View v) {
		preview.takePicture();
    }

    public void onPictureTaken(String imgPath) {
		final String filePathUri = Uri.fromFile(new File(imgPath)).toString();
        fileUris.add(filePathUri);
        Intent intent = new Intent(this, ViewShotActivity.class);
        intent.putExtra(ViewShotActivity.MEMBER_PIC_PATH, filePathUri);
        // The URI is added before launching, so by the time a result arrives the list holds at
        // least this shot for DISCARD_LAST to remove.
        startActivityForResult(intent, ViewShotActivity.VIEW_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ViewShotActivity.VIEW_ACTIVITY_REQUEST_CODE) {
            switch (resultCode){
                // RESULT_DISCARD equals RESULT_CANCELED, so leaving the viewer with Back, which
                // returns RESULT_CANCELED by default, also deletes every shot of the session.
                case ViewShotActivity.RESULT_DISCARD:
                    // Each pass deletes the newest file first and then drops its entry, until the
                    // list is empty.
                    while (!fileUris.isEmpty()) {
                        int lastIndex = fileUris.size() - 1;
                        deletePicFile((String)fileUris.get(lastIndex));
                        fileUris.remove(lastIndex);
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case ViewShotActivity.RESULT_DISCARD_LAST:
                    // Only the newest shot is removed, and the overlay is redrawn from the one
                    // before it. If this empties the list, showThumbnail draws nothing and the
                    // overlay stays as it was.
                    deletePicFile((String)fileUris.get(fileUris.size() - 1));
                    fileUris.remove(fileUris.size() - 1);
                    showThumbnail();
                    break;
                case ViewShotActivity.RESULT_HOME:
                    // Every URI of the session is stored as a picture of one new receipt, and the
                    // caller is told through RESULT_FIRST_USER.
                    DBUtil.savePicUrisToDB(this, fileUris);
                    setResult(RESULT_FIRST_USER);
                    finish();
                    break;
                case ViewShotActivity.RESULT_SHOOT_NEXT:
                    showThumbnail();
                    break;
            }
        }
    }

    /**
     * Turns the stored URI back into a file path. A URI without a path is skipped, and the result
     * of delete is not checked.
     */
    private static void deletePicFile(String uri) {
        String path = Uri.parse(uri).getPath();
        if (path != null) {
            File file = new File(path);
            file.delete();
        }
    }

    /**
     * Draws the newest shot as a guide strip over the preview. It first reads only the image
     * bounds and the EXIF orientation, then picks a power-of-two sample size against the preview
     * width, decodes, rotates the image upright and crops it.
     */
    private void showThumbnail() {
        if (!fileUris.isEmpty()) {
            // The target width is the preview view's width, which is 0 before layout.
            int reqWidth = preview.getWidth();
            Object[] args = {reqWidth};
            try {
                String filePathUri = (String)fileUris.get(fileUris.size() - 1);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                InputStream boundsStream = getContentResolver().openInputStream(Uri.parse(filePathUri));
                try {
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and
                    // no pixels are decoded; the stream is then closed and a fresh one is opened
                    // for the real decode.
                    BitmapFactory.decodeStream(boundsStream, null, options);
                } finally {
                    boundsStream.close();
                }
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                // A missing orientation tag falls back to ORIENTATION_NORMAL.
                orientation = new ExifInterface(Uri.parse(filePathUri).getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // This is the width the picture will have once it is turned upright, which is the
                // stored height for 90 and 270 degrees. For example, a 4000×3000 file tagged
                // ROTATE_90 gives 3000.
                int reqHeight = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 ? options.outHeight : options.outWidth;
                // Calculate inSampleSize
                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = 1;
                // Doubles the sample size while halving once more would still leave the image
                // wider than the preview. For 3000 against a 1080 preview: 3000/1/2=1500 > 1080
                // gives 2, then 3000/2/2=750 stops, so the decode is 1500 wide. A preview width of
                // 0 or less keeps the sample size at 1.
                while (reqHeight / decodeOptions.inSampleSize / 2 > reqWidth && reqWidth > 0) {
                    decodeOptions.inSampleSize *= 2;
                }

                // Decode bitmap with inSampleSize set
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp;
                InputStream bitmapStream = getContentResolver().openInputStream(Uri.parse(filePathUri));
                try {
                    bmp = BitmapFactory.decodeStream(bitmapStream, null, decodeOptions);
                } finally {
                    bitmapStream.close();
                }
                // Only the three rotation tags set the matrix. Any other non-normal tag leaves it
                // as identity, but a copy is still made.
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.preRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.preRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.preRotate(270);
                            break;
                    }
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                // Keep only the bottom fifth of the picture
                bmp = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() / 5) * 4, bmp.getWidth(), bmp.getHeight() / 5);
                ImageView imgView = (ImageView)findViewById(R.id.camera_activity_last_pic_thumbnail);
                // An alpha of 128 on the 0–255 scale is about half opacity, so the live preview
                // shows through. bringToFront keeps the image above the preview view added in
                // onCreate.
                imgView.setAlpha(128);
                imgView.setImageBitmap(bmp);
                imgView.bringToFront();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final boolean isBusy() {
		final boolean b;
		b = this.busy;
		return b;
	}

    /**
     * Calls the static release on CameraPreview, not a method of this activity's preview instance.
     */
    final void releasePreview() {
		CameraPreview.releaseCamera();
    }

	/**
	 * Returns free space under the image folder in whole megabytes, rounded down, or -1 when
	 * StatFs rejects the path. For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000
	 * / 1,048,576 = 3906.
	 */
	public long freeMemory() {
		long freeSpace = -1;
		try {
			StatFs stat = new StatFs(Util.getImageFolder().getAbsolutePath());
			long availableBlocks = stat.getAvailableBlocks();
			freeSpace = availableBlocks * stat.getBlockSize() / 1048576;
		}
		catch (IllegalArgumentException e) {
		}
		return freeSpace;
	}

    /**
     * Asks the media scanner to index the file and then sends the new-picture or new-video
     * broadcasts.
     */
    public void broadcastFile(File file,
                              boolean is_picture,
                              boolean is_video) {
		if (file.isDirectory())
			return;
		// With a null MIME type array, the scanner works out the type from the file extension.
		MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public final void onScanCompleted(String s, Uri uri) {
				String s1 = "Scanned " + s + ":";
				String s2 = (new StringBuilder()).append("-> uri=").append(uri).toString();
			}
		});
		// If both flags are true, only the picture broadcasts are sent. If both are false, the
		// file is scanned without any broadcast.
		if (is_picture) {
            sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", Uri.fromFile(file)));
            sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", Uri.fromFile(file)));
        } else if (is_video)
            sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", Uri.fromFile(file)));
    }

    protected void onSaveInstanceState(Bundle outState) {
        // The list is stored only when it is non-empty, which is why onCreate checks for null.
        if (!fileUris.isEmpty()) {
            outState.putStringArrayList(ViewShotActivity.MEMBER_FILE_URIS, fileUris);
        }
        super.onSaveInstanceState(outState);
    }
}

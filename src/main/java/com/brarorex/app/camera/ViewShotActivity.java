/*
 * Shows one captured picture at full size, turned by its EXIF orientation, and returns one of four
 * result codes to CameraActivity depending on the button pressed. The picture arrives as a file
 * URI string in the MEMBER_PIC_PATH extra.
 */
package com.brarorex.app.camera;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.brarorex.app.R;

public class ViewShotActivity extends Activity {

    static public final int VIEW_ACTIVITY_REQUEST_CODE = 3;

    static public final String MEMBER_PIC_PATH = "com.brarorex.app.IMAGE_FILE_PATH";

    static public final String MEMBER_FILE_URIS = "file_uris";

    /**
     * The result codes are 0, 1, 2 and 3 and are all distinct. RESULT_SHOOT_NEXT shares the value
     * 3 with the request code, but the two are compared in different places.
     */
    static public final int RESULT_DISCARD = RESULT_CANCELED;

    static public final int RESULT_HOME = RESULT_FIRST_USER;

    static public final int RESULT_DISCARD_LAST = 2;

    static public final int RESULT_SHOOT_NEXT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_shot);
    }


    /**
     * One handler serves all four buttons. A view whose id matches none of them leaves the default
     * RESULT_CANCELED, which the caller treats as discard-all.
     */
    public void onNextActionClick(View view) {
        if (view.getId() == R.id.next_photo_btn) {
            setResult(ViewShotActivity.RESULT_SHOOT_NEXT);
        } else if (view.getId() == R.id.discard_last_btn) {
            setResult(ViewShotActivity.RESULT_DISCARD_LAST);
        } else if (view.getId() == R.id.home_btn) {
            setResult(ViewShotActivity.RESULT_HOME);
        } else if (view.getId() == R.id.discard_btn) {
            setResult(ViewShotActivity.RESULT_DISCARD);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)findViewById(R.id.view_shot_image);
        int reqWidth = imageView.getWidth();
        int reqHeight = imageView.getHeight();
        try {
            String filePathUri = getIntent().getStringExtra(MEMBER_PIC_PATH);
            // The orientation is set before the image, so the first display is already rotated
            // according to EXIF.
            imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);

            imageView.setImageFile(Uri.parse(filePathUri).getPath());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

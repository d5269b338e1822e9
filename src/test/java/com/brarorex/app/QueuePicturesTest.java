/*
 * Robolectric tests that drive MainActivity through the camera and gallery flows, then check that
 * the pictures land in the pics-to-process table under one receipt id and that the recognition
 * service starts. The @Before method wipes the queue rows, the static queue field, the progress
 * value and the image folder, then builds a fresh MainActivity. A camera test chains its steps:
 * openCamera returns the intent MainActivity started, CameraActivity is built from it, shoot runs
 * one review screen per photo, and receiveResult hands the camera's result code back to
 * MainActivity. The gallery test answers the picker intent with content URIs and clicks the dialog
 * buttons by their labels.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarorex.app.camera.CameraActivity;
import com.brarorex.app.camera.ViewShotActivity;
import com.brarorex.app.db.picstoprocess.PicsToProcessColumns;
import com.brarorex.app.db.picstoprocess.PicsToProcessCursor;
import com.brarorex.app.db.picstoprocess.PicsToProcessSelection;
import com.brarorex.math.ReceiptRecognitionService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueuePicturesTest {
    /**
     * Rebuilt for each test; the helpers read the activities and services it started through its
     * shadow.
     */
    private MainActivity main;

    /** The database and the image folder outlive each test of this class. */
    @Before
    public void startWithAnEmptyQueue() throws Exception {
        BraroRexApp.mContext.getContentResolver().delete(PicsToProcessColumns.CONTENT_URI, null, null);
        // Static fields keep their values across tests in one JVM, so they are reset here together
        // with the rows.
        ReceiptInfo.sPicsInQueueForRecognition = null;
        BraroRexApp.mRecognitionProgress = -1;
        FileUtils.cleanDirectory(Util.getImageFolder());
        // Built only after the cleanup, so the activity starts with an empty queue and an empty
        // image folder.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void twoShotsAndDoneQueueOneReceiptAndStartRecognition() {
        Intent cameraIntent = openCamera();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        shoot(camera, R.id.next_photo_btn);
        shoot(camera, R.id.home_btn);
        // MainActivity reacts to the camera's own result code; the data intent is null because the
        // shots are already on disk.
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
        assertQueuedAsOneReceipt(2);
        // Each queued URI must still point to an existing file, so the shots are kept, not moved
        // away.
        for (String uri : fileUris())
            assertTrue(new File(Uri.parse(uri).getPath()).exists());

        // the service's progress reaches the bottom panel
        Bundle progress = new Bundle();
        // Code 5 carrying PROGRESS = 40 should set the progress bar in the bottom panel to 40.
        progress.putInt("com.brarorex.app.PROGRESS", 40);
        BraroRexApp.mResultReceiver.send(5, progress);
        // The receiver delivers on the main looper, so the bar is unchanged until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.actionProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void discardAllQueuesNothingAndDeletesTheShots() {
        Intent cameraIntent = openCamera();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        shoot(camera, R.id.next_photo_btn);
        shoot(camera, R.id.discard_btn);
        shadowOf(main).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), null);
        // No rows at all: the discard button queues neither of the two shots.
        assertEquals(0, fileUris().size());
        assertEquals(0, Util.getImageFolder().list().length);
        assertEquals(View.GONE, main.findViewById(R.id.bottomSlidingPanel).getVisibility());
    }

    @Test
    public void twoGalleryImagesQueueOneReceipt() {
        pickFromGallery("content://media/external/images/media/1");
        // The dialog buttons are found by their exact Russian labels ("More" here, "Start
        // recognition" below), so changing a label string breaks this test.
        clickDialogButton("Еще");
        pickFromGallery("content://media/external/images/media/2");
        clickDialogButton("Начать распознавание");
        assertQueuedAsOneReceipt(2);
    }

    private Intent openCamera() {
        // Registers block counts for the image folder, so a StatFs on that folder reports space
        // instead of the shadow's empty default.
        ShadowStatFs.registerStats(Util.getImageFolder(), 100000, 100000, 100000);
        main.findViewById(R.id.ibCameraAction).performClick();
        // The camera screen is the next activity MainActivity started for a result; the same
        // intent is later used to send that result back.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Takes a shot and leaves its review screen by the given button. */
    private static void shoot(CameraActivity camera, int button) {
        // The view argument is null because the click handler is called directly.
        camera.onTakePhotoClick(null);
        Intent intent = shadowOf(camera).getNextStartedActivityForResult().intent;
        Activity review = Robolectric.buildActivity(ViewShotActivity.class, intent).setup().get();
        // The review screen must show the shot before it is left.
        assertNotNull(((ImageView) review.findViewById(R.id.view_shot_image)).getDrawable());
        review.findViewById(button).performClick();
        // The review's result code goes back to the camera, which then handles the chosen button.
        shadowOf(camera).receiveResult(intent, shadowOf(review).getResultCode(), null);
    }

    private void pickFromGallery(String uri) {
        main.findViewById(R.id.ibGalleryAction).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private static void clickDialogButton(String text) {
        // Showing the dialog is posted to the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        findButton(dialog.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Depth-first search that returns the first Button whose text matches exactly, or null when no
     * view in the tree matches.
     */
    private static View findButton(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString()))
            return v;
        // A view that is not a ViewGroup fails the loop test at once, so leaves end the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = findButton(((ViewGroup) v).getChildAt(i), text);
            if (b != null)
                return b;
        }
        return null;
    }

    private void assertQueuedAsOneReceipt(int pictures) {
        PicsToProcessCursor c = new PicsToProcessSelection().query(main.getContentResolver());
        Set<String> receipts = new HashSet<String>();
        while (c.moveToNext())
            receipts.add(Util.convertByteArrayToUUID(c.getReceiptId()).toString());
        assertEquals(pictures, c.getCount());
        // read to its end, the cursor stands after its last row
        assertEquals(pictures, c.getPosition());
        c.close();
        assertEquals(1, receipts.size());
        // Drains the started-service list and keeps the last intent; if no service was started,
        // service is null and the next line throws.
        Intent service = shadowOf(main).getNextStartedService();
        for (Intent next; (next = shadowOf(main).getNextStartedService()) != null; )
            service = next;
        assertEquals(ReceiptRecognitionService.class.getName(), service.getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomSlidingPanel).getVisibility());
        // The button must read "Receipt is being recognized" once recognition has started.
        assertEquals("Чек распознается", ((TextView) main.findViewById(R.id.btnRecognize)).getText().toString());
    }

    /**
     * Distinct file URIs of all queued rows; an empty set means nothing is queued.
     */
    private Set<String> fileUris() {
        PicsToProcessCursor c = new PicsToProcessSelection().query(main.getContentResolver());
        Set<String> uris = new HashSet<String>();
        while (c.moveToNext())
            uris.add(c.getFileUri());
        c.close();
        return uris;
    }
}

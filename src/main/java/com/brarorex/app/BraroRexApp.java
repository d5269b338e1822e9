package com.brarorex.app;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.util.UUID;

/**
 * The application: a static context for the code that has none, the receiver of the recognition
 * service's results and the recognition progress they tell, and crash reports.
 */
@ReportsCrashes(sharedPreferencesName = "preference")
public class BraroRexApp extends Application {
    public static Context mContext;
    /** Progress of the receipt being recognised, 0..100, or -1 when none is. */
    public static int mRecognitionProgress = -1;
    public static UUID mRecognitionProgressReceiptId;
    public static FPResultReceiver mResultReceiver;

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        super.onCreate();
        ACRA.init(this);
        mResultReceiver = new FPResultReceiver(new Handler());
    }

    /**
     * Service result codes: 1 a receipt's recognition starts, 5 its progress, 4 it is done.
     */
    public static void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case ComConst.RESULT_START_RECOGNITION:
                mRecognitionProgress = 0;
                mRecognitionProgressReceiptId = (UUID) resultData.getSerializable("com.brarorex.app.RECEIPT_UUID");
                break;
            case ComConst.RESULT_RECOGNIZE_PROGRESS:
                mRecognitionProgress = resultData.getInt("com.brarorex.app.PROGRESS");
                mRecognitionProgressReceiptId = (UUID) resultData.getSerializable("com.brarorex.app.RECEIPT_UUID");
                break;
            case ComConst.RESULT_RECOGNIZED:
                mRecognitionProgress = -1;
                mRecognitionProgressReceiptId = null;
                break;
        }
    }
}

/*
 * Runs receipt recognition in the background. onHandleIntent takes each receipt's pending pictures
 * from ReceiptInfo.getPicsToProcess and passes them to recognizeReceipt. For each picture,
 * recognizeReceipt reuses an existing lattice resolver or decodes and preprocesses the image into
 * a lattice. It then extracts the receipt content from all the lattices, saves it, and reports
 * start, progress and quality through an optional ResultReceiver. If any step throws, it saves a
 * placeholder record holding error text and reports a broken recognition.
 */
package com.brarorex.math;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.ResultReceiver;
import android.util.Pair;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.ComConst;
import com.brarorex.app.Invokable;
import com.brarorex.app.R;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.Util;
import com.brarorex.app.db.recognition.RecognitionContentValues;
import com.brarorex.app.db.recognition.RecognitionCursor;
import com.brarorex.app.db.recognition.RecognitionSelection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import unnamed.RecognitionState;

public class ReceiptRecognitionService extends IntentService {

	public ReceiptRecognitionService() {
		super("ReceiptRecognitionService");
	}

	/**
	 * Kept across intents and replaced only when an intent carries a receiver, so a later intent
	 * without one still reports to the earlier receiver; while null, every notification is
	 * skipped.
	 */
	private ResultReceiver resultReceiver;

	@Override
	protected void onHandleIntent(Intent intent) {
		ErrorReporter errorReporter = ACRA.getErrorReporter();
		// Reread on every intent with MODE_MULTI_PROCESS, so a change to the ACRA flag made in
		// another process applies to this batch; the flag defaults to enabled.
		SharedPreferences settings = BraroRexApp.mContext.getApplicationContext().getSharedPreferences(
				"preference", Context.MODE_MULTI_PROCESS);
		errorReporter.setEnabled(settings.getBoolean("acra.enable", true));

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		// A partial wake lock keeps the CPU running for the whole batch; the finally block
		// releases it even when recognition throws.
		wl.acquire();
		try {
			ResultReceiver receiver = intent.getParcelableExtra("com.brarorex.app.RECEIVER");
			if (receiver != null) {
				resultReceiver = receiver;
			}

			List<Pair<UUID, List<Uri>>> picsToProcess = ReceiptInfo.getPicsToProcess(this, true);

			if (picsToProcess.size() > 0) {
				for (Pair<UUID, List<Uri>> pair : picsToProcess) {
					recognizeReceipt(pair.first, pair.second);
				}
			}

		} finally {
			wl.release();
		}

	}

	/**
	 * Progress runs from 0 to 80 while pictures are preprocessed and is set to 90 once content has
	 * been extracted.
	 */
	private void sendProgress(int progressValue, UUID receiptUuid) {
		if (resultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("com.brarorex.app.PROGRESS", progressValue);
			bundle.putSerializable("com.brarorex.app.RECEIPT_UUID", receiptUuid);
			resultReceiver.send(ComConst.RESULT_RECOGNIZE_PROGRESS, bundle);
		}
	}

	/**
	 * A null receiptInfo produces quality info with brokenRecognition set; the picture count is
	 * added only when lattices exist, and the image size, taken from the first lattice, only when
	 * that list is non-empty.
	 */
	private void sendQualityInfo(ReceiptInfo receiptInfo) {
		if (resultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("com.brarorex.app.RECOGNITION_QUALITY_INFO",
					new RecognitionContentManager$RecognitionQualityInfo(receiptInfo));
			if (receiptInfo != null && receiptInfo.lattices != null) {
				bundle.putInt("com.brarorex.app.PICS_NUMBER", receiptInfo.lattices.size());
				if (!receiptInfo.lattices.isEmpty()) {
					bundle.putInt("com.brarorex.app.IMAGE_WIDTH", receiptInfo.lattices.get(0).getImageWidth());
					bundle.putInt("com.brarorex.app.IMAGE_HEIGHT", receiptInfo.lattices.get(0).getImageHeight());
				}
			}
			resultReceiver.send(ComConst.RESULT_RECOGNIZED, bundle);
		}
	}

	/**
	 * Returns the extracted info, or null after any failure, once a record has been saved either
	 * way.
	 */
	private ReceiptInfo recognizeReceipt(UUID receiptId, List<Uri> pics) {
		pics.size();
		pics.get(0);
		if (resultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("com.brarorex.app.RECEIPT_UUID", receiptId);
			resultReceiver.send(ComConst.RESULT_START_RECOGNITION, bundle);
		}
		ReceiptInfo receiptInfo = null;
		try {
			List<LatticeResolver> latticeResolvers = new ArrayList<LatticeResolver>();

			for (int picIndex = 0; picIndex < pics.size(); picIndex++) {
				Uri picUri = pics.get(picIndex);
				// When a resolver already exists for this picture, decoding and preprocessing are
				// skipped and no progress is sent for it.
				LatticeResolver latticeResolver = LatticeResolver.getResolverForPic(this, receiptId, picUri);

				if (latticeResolver == null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opts.inMutable = true;
					Bitmap bitmap;
					try (InputStream picStream = BraroRexApp.mContext.getContentResolver().openInputStream(picUri)) {
						bitmap = BitmapFactory.decodeStream(picStream, null, opts);
					}
					// each picture gets its own share of the 0..80 progress range
					int x = picIndex * 80 / pics.size();
					// With 3 pictures, picture 2 starts at x = 2*80/3 = 53 (integer division) and
					// spans y = 26.67, so a preprocessing progress of 50 sends round(53 + 13.33) =
					// 66.
					float y = 80f / pics.size();
					RecognitionState state = new ImagePreprocessor(this).preprocess(bitmap,
							picIndex == 0, picIndex == pics.size() - 1, new Invokable() {
								@Override
								public Object invoke(Object param) { // param - current operation progress percentage
									int progress = (Integer) param;
									sendProgress(Math.round(x + progress * y / 100), receiptId);
									return null;
								}
							});
					// The lattice records its source URI, rotation and size before it is wrapped,
					// so the image details travel with it into the saved record.
					Lattice lattice = state.lattice;
					lattice.imageUriString = picUri.toString();
					lattice.imageRotation = state.imageInfo.rotation;
					lattice.imageWidth = state.imageInfo.width;
					lattice.imageHeight = state.imageInfo.height;
					latticeResolver = LatticeResolver.wrap(lattice);
				}

				latticeResolvers.add(latticeResolver);
			}

			// Extraction sees the lattices in the same order as the pictures.
			receiptInfo = new RecognitionContentManager().extractReceiptContentFromLattices(receiptId, latticeResolvers);

			sendProgress(90, receiptId);

			// Passing no error message also stores each lattice separately.
			saveReceiptInfo(receiptInfo, null);

			sendQualityInfo(receiptInfo);

			return receiptInfo;
		} catch (Throwable e) {
			// Image processing failures are not reported to ACRA, but they are still saved with
			// their message.
			if (!(e instanceof ImagePreprocessor.ImageProcessingException)) {
				ACRA.getErrorReporter().handleException(e);
			}

			try {
				// If the failure happened after extraction, for example while saving or reporting,
				// the extracted info is kept; otherwise a placeholder with one empty lattice per
				// picture is saved.
				if (receiptInfo == null) {
					// allowing broken image to be saved
					receiptInfo = new ReceiptInfo(receiptId);
					receiptInfo.lattices = new ArrayList<LatticeResolver>();
					for (Uri pp : pics) {
						receiptInfo.lattices.add(LatticeResolver.newEmptyInstanceWithOnePic(pp));
					}
				}
				// For example, message "bad" with a cause that has no message and class C gives
				// "bad, " followed by the recognition_error string and " (C)".
				String exText = e.getMessage() != null ? e.getMessage()
						: getResources().getString(R.string.recognition_error) + " (" + e.getClass().getName() + ")";
				if (e.getCause() != null) {
					exText = exText + ", ";
					exText = exText + (e.getCause().getMessage() != null? e.getCause().getMessage() : getResources().getString(R.string.recognition_error));
					exText = exText + " (" + e.getCause().getClass().getName() + ")";
				}
				saveReceiptInfo(receiptInfo, exText);
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			// Sent even when saving the error record failed, so the receiver always learns that
			// recognition ended.
			sendQualityInfo(null);
		}
		return null;
	}

	/**
	 * Saves the lattices one by one only on success, printing and skipping any lattice that fails,
	 * then stores the whole ReceiptInfo, Java-serialized, in the recognition row for the receipt.
	 */
	private void saveReceiptInfo(ReceiptInfo receiptInfo, String exceptionMessage) {
		if (receiptInfo.lattices != null && exceptionMessage == null) {
			for (LatticeResolver lr : receiptInfo.lattices) {
				try {
					if (lr.get() != null) {
						LatticeResolver.saveLatticeToDB(this, receiptInfo.receiptId, lr.get());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try {
			ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
			ObjectOutputStream oOutStream = new ObjectOutputStream(bOutStream);
			oOutStream.writeObject(receiptInfo);
			oOutStream.flush();
			oOutStream.close();

			// finding rec_info record linked with current receipt
			Long recInfoId = null;
			RecognitionSelection recognitionSelection;
			recognitionSelection = new RecognitionSelection();
			// The selection has no filter, so every recognition row is read and compared by
			// receipt UUID; the first matching row is used.
			RecognitionCursor recognitionInfoCursor = recognitionSelection.query(BraroRexApp.mContext.getContentResolver());
			try {
				while (recognitionInfoCursor.moveToNext()) {
					if (receiptInfo.receiptId.equals(Util.convertByteArrayToUUID(recognitionInfoCursor.getReceiptId()))) {
						recInfoId = recognitionInfoCursor.getId();
						break;
					}
				}
			} finally {
				recognitionInfoCursor.close();
			}

			RecognitionContentValues recognitionInfoValues = new RecognitionContentValues();
			recognitionInfoValues.putReceiptId(Util.convertUUIDToByteArray(receiptInfo.receiptId));
			recognitionInfoValues.putRecognitionInfo(bOutStream.toByteArray());
			if (exceptionMessage != null) {
				recognitionInfoValues.putRecognitionError(exceptionMessage);
			}

			// Inserts a new row when no matching row exists; otherwise overwrites the found row,
			// selected by its id.
			if (recInfoId == null) {
				recognitionInfoValues.insert(BraroRexApp.mContext.getContentResolver());
			} else {
				recognitionInfoValues.update(BraroRexApp.mContext.getContentResolver(), new RecognitionSelection().id(recInfoId));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

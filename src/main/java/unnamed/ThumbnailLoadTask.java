/*
 * Loads a thumbnail for an ImageView off the UI thread with AsyncTask. doInBackground decodes the
 * top-left square of the image at a reduced sample size. It uses the receipt's lattice decoder
 * when there is a lattice and decodes the content URI directly otherwise. onPostExecute sets the
 * result only while the view is still alive and still tagged with the same URI.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.graphics.LatticeImageRegionDecoder;
import com.brarorex.math.LatticeResolver;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class ThumbnailLoadTask extends AsyncTask {

	/**
	 * Held weakly, so a pending task does not keep a discarded ImageView alive.
	 */
	private WeakReference imageViewRef;
	private Uri imageUri;
	private Context context;
	private ReceiptInfo receiptInfo;

	@Override
	protected final Object doInBackground(Object... dummy) {
		return this.decodeThumbnail();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Bitmap bitmap = (Bitmap)result;
		// The result is dropped when the task was cancelled, when the view has been collected,
		// when decoding returned null, or when the view's tag now names another URI, as happens
		// when a reused view has been rebound to a different image.
		if (!this.isCancelled()) {
            ImageView imageView = (ImageView) this.imageViewRef.get();
            if (imageView != null 
            		&& bitmap != null 
            		&& this.imageUri.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
	}

	public ThumbnailLoadTask(Context _context, ImageView targetImageView, Uri fileUri,
			ReceiptInfo receiptInfo) {
		this.imageViewRef = new WeakReference(targetImageView);
		this.imageUri = fileUri;
		this.context = _context;
		this.receiptInfo = receiptInfo;	
	}

	/**
	 * Any exception while opening or decoding is printed and yields null, which onPostExecute
	 * ignores. Example: a 3000 x 4000 image gives decodedSize 3000, a 3000 x 3000 top-left region,
	 * which sample size 20 shrinks to roughly 150 px a side.
	 */
	private Bitmap decodeThumbnail() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 20;
        Bitmap bitmap = null;
        try {
            if (receiptInfo == null || receiptInfo.lattices == null
                    || receiptInfo.lattices.isEmpty()) {
                // The first pass reads only the dimensions at full scale. It consumes the stream,
                // so the pixel pass opens a second one.
                options.inJustDecodeBounds = true;
                int savedSampleSize = options.inSampleSize;
                options.inSampleSize = 1;
                InputStream boundsStream = context.getContentResolver().openInputStream(imageUri);
                try {
                    BitmapFactory.decodeStream(boundsStream, null, options);
                } finally {
                    boundsStream.close();
                }
                int decodedSize = Math.min(options.outHeight, options.outWidth);
                options.inJustDecodeBounds = false;
                // Restores sample size 20 for the actual region decode.
                options.inSampleSize = savedSampleSize;
                InputStream regionStream = context.getContentResolver().openInputStream(imageUri);
                BitmapRegionDecoder decoder = null;
                try {
                    decoder = BitmapRegionDecoder.newInstance(regionStream, true);
                    bitmap = decoder.decodeRegion(new Rect(0, 0, decodedSize, decodedSize), options);
                } finally {
                    if (decoder != null) {
                        decoder.recycle();
                    }
                    regionStream.close();
                }
            } else {
                // Only the first lattice is used, and its stored width and height bound the
                // square.
                LatticeResolver latticeResWrapper = receiptInfo.lattices.get(0);
                LatticeImageRegionDecoder decoder = new LatticeImageRegionDecoder(context, latticeResWrapper, receiptInfo);

                int decodedSize = Math.min(latticeResWrapper.getImageWidth(),
                		latticeResWrapper.getImageHeight());
                bitmap = decoder.decodeRegion(new Rect(0, 0, decodedSize, decodedSize), options, false, false, false);

            }
        } catch (Exception e) {
            e.printStackTrace(); 
            return null;
        }
        return bitmap;
    }
}

/*
 * Shows the receipt list in three row kinds chosen by getItemViewType: receipts with info and no
 * recognition error (0), receipts with a recognition error (1) and image sets waiting for
 * recognition (2). populate() appends records from three ReceiptInfo queries in sequence, and
 * getView inflates and fills a layout per kind. A header shows only on the first row of a run of
 * equal kind. Thumbnails load through ThumbnailLoadTask, and each ImageView's tag records the
 * image URI it is bound to.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarorex.app.BraroRexApp;
import com.brarorex.app.R;
import com.brarorex.app.ReceiptInfo;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognizedFeature.ElementRecognitionConfidence;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

/**
 * Адаптер для списка чеков
 */
public final class ReceiptListAdapter extends ArrayAdapter<Object>
{
	private Context context;

	public ReceiptListAdapter(Context context)
	{
		super(context, R.layout.receiptlist_item);
		this.context = context;
		populate();
	}

	private void populate()
	{
		List<Pair<UUID, List<Uri>>> imagesToRecognize = ReceiptInfo.getPicsToProcess(null, false);
		ReceiptInfo.getReceiptsRecognizedWithErrors();
		List<ReceiptInfo> receiptsWithConfirmationErrors = ReceiptInfo.getReceiptsForConfirmation();

		for(ReceiptInfo info : receiptsWithConfirmationErrors)
		{
			add(new ReceiptRecord(info));
		}
		for(ReceiptInfo info : (List<ReceiptInfo>) ReceiptInfo.getReceiptsRecognizedWithErrors())
		{
			add(new ReceiptRecord(info));
		}
		// Pending sets become records of the first image's URI, the image count and the receipt
		// UUID; get(0) requires each set to hold at least one image.
		for(Pair<UUID, List<Uri>> receipt : imagesToRecognize)
		{
			add(new ReceiptRecord(receipt.second.get(0), receipt.second.size(), receipt.first));
		}
	}

	/**
	 * Appends to the current rows without clearing them; the delete handler calls clear() first so
	 * rows are not repeated.
	 */
	public static void refresh(ReceiptListAdapter adapter)
	{
		adapter.populate();
	}

	public final View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With getViewTypeCount() at 3, the ListView hands back only a recycled view of the
			// same type, so a convertView matches the layout for its kind.
			switch (getItemViewType(position))
			{
			case 0:
				convertView = inflater.inflate(R.layout.receiptlist_item, null);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.receiptrecognitionerror_item, null);
				break;
			case 2:
				convertView = inflater.inflate(R.layout.recipttobeprocessed_item, null);
				break;
			}
		}

		switch (getItemViewType(position))
		{
		case 0:
		{
			boolean first = true;
			// The header shows only on the first row of each kind: when the previous row has the
			// same type, it is hidden.
			if(position != 0 && getItemViewType(position - 1) == getItemViewType(position))
				first = false;

			ReceiptInfo rr = ((ReceiptRecord) getItem(position)).info;
			TextView tv = (TextView) convertView.findViewById(R.id.category_header_text);
			tv.setVisibility(first ? View.VISIBLE : View.GONE);
			tv = (TextView) convertView.findViewById(R.id.lattices_count);
			int imagesReceiptsCount = (rr == null ? 0 : rr.lattices.size());
			// INVISIBLE keeps the counter's space in the row; it shows only for two or more
			// images, so 1 hides it and 3 shows "3".
			tv.setVisibility(imagesReceiptsCount > 1 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(Integer.toString(imagesReceiptsCount));

			// Falls back to a fixed placeholder when mSeller is null or empty.
			String sellerText = "Продавец не определен";
			if(rr.mSeller != null && !rr.mSeller.isEmpty()) sellerText = rr.mSeller;
			tv = (TextView) convertView.findViewById(R.id.receipt_seller_caption);
			tv.setText(sellerText);

			ImageView iv = (ImageView) convertView.findViewById(R.id.receipt_lookup_image_thumbnail);
			// Reloads only when this recycled view is bound to another URI; the bitmap is cleared
			// first so the previous receipt's image is not shown while the new one loads.
			if(!(iv.getTag() != null && iv.getTag().equals(rr.lattices.get(0).getImageUri())))
			{
				iv.setTag(rr.lattices.get(0).getImageUri());
				iv.setImageBitmap(null);

				if(rr.lattices != null)
				{
					new ThumbnailLoadTask(context, iv, rr.lattices.get(0).getImageUri(), rr).execute();
				}
			}

			tv = (TextView) convertView.findViewById(R.id.receipt_date_caption);
			tv.setText(rr.getDate() != null ? (new SimpleDateFormat("dd.MM.yyyy")).format(rr.getDate()) : "Дата не определена");
			// The date turns red when not recognized or still needing confirmation, green
			// otherwise.
			if(rr.dateConfidence == ElementRecognitionConfidence.NOT_RECOGNIZED || rr.dateConfidence == ElementRecognitionConfidence.RECOGNIZED_REQUIRES_CONFIRMATION)
				tv.setTextColor(0xFFFF0000);
			else
				tv.setTextColor(context.getResources().getColor(R.color.text_green));

			tv = (TextView) convertView.findViewById(R.id.receipt_itog_caption);
			tv.setText(String.format("%s %s", rr.getTotalToPayString(true), rr.mCurrencyCode3));
			// The total is green when isItogEqualsSum() holds and red otherwise.
			if(rr.isItogEqualsSum())
				tv.setTextColor(context.getResources().getColor(R.color.text_green));
			else
				tv.setTextColor(0xFFFF0000);

			// показ суммы скидки
			if(rr.mDiscountD100 != null && rr.mFullTotalD100 != null)
			{
				tv = (TextView) convertView.findViewById(R.id.receipt_discount_caption);
				// Discount share of the full total: a discount of 1500 on a full total of 10000
				// gives 100.0 * 1500 / 10000 = 15.0%.
				tv.setText(String.format("%s %s (%.1f%%)", rr.getTotalDiscountString(true), rr.mCurrencyCode3,
						(100.0f * rr.mDiscountD100) / rr.mFullTotalD100));
				tv.setVisibility(View.VISIBLE);
			}
			else
				convertView.findViewById(R.id.receipt_discount_caption).setVisibility(View.GONE);

			tv = (TextView) convertView.findViewById(R.id.receipt_items_count_caption);
			tv.setText(String.format("%d", rr.mItems.size()));

			tv = (TextView) convertView.findViewById(R.id.receipt_sum_caption);
			tv.setText(String.format("%s %s",
					rr.getSumDiscountedByItemsString(true), rr.mCurrencyCode3));


		}
		break;
		case 1:
		{
			final ReceiptRecord rr = (ReceiptRecord) getItem(position);

			boolean first = true;
			if(position != 0 && getItemViewType(position - 1) == getItemViewType(position))
				first = false;

			TextView tv = (TextView) convertView.findViewById(R.id.category_header_text);
			tv.setVisibility(first ? View.VISIBLE : View.GONE);

			tv = (TextView) convertView.findViewById(R.id.lattices_count);
			// Error and pending records carry the image count in latticeCount instead of a
			// ReceiptInfo's lattices.
			int imagesReceiptsCount = rr.latticeCount;
			tv.setVisibility(imagesReceiptsCount > 1 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(Integer.toString(imagesReceiptsCount));

			tv = (TextView) convertView.findViewById(R.id.receipt_recognition_error);
			tv.setText(rr.recognitionError);

			ImageView iv = (ImageView) convertView.findViewById(R.id.receipt_lookup_image_thumbnail);
			if(!(iv.getTag() != null && iv.getTag().equals(rr.imageUri)))
			{
				iv.setImageBitmap(null);
				iv.setTag(rr.imageUri);

				if(rr.imageUri != null)
				{
					new ThumbnailLoadTask(context, iv, rr.imageUri, null).execute();
				}
			}

			ImageButton btn = (ImageButton) convertView.findViewById(R.id.delete_receipt_btn);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Deletes this record's recognition info, resets
					// ReceiptInfo.sReceiptsWithRecognitionErrors, then empties and repopulates the
					// whole list.
					rr.info.deleteRecognitionInfoFromDB(null);
					ReceiptInfo.sReceiptsWithRecognitionErrors = null;

					clear();
					ReceiptListAdapter.refresh(ReceiptListAdapter.this);
				}
			});
		}
		break;
		case 2:
		{
			ReceiptRecord rr = ((ReceiptRecord) getItem(position));

			boolean first = true;
			if(position != 0 && getItemViewType(position - 1) == getItemViewType(position))
				first = false;

			TextView tv = (TextView) convertView.findViewById(R.id.category_header_text);
			tv.setVisibility(first ? View.VISIBLE : View.GONE);
			tv = (TextView) convertView.findViewById(R.id.lattices_count);
			int imagesReceiptsCount = rr.latticeCount;
			tv.setVisibility(imagesReceiptsCount > 1 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(Integer.toString(imagesReceiptsCount));

			tv = (TextView) convertView.findViewById(R.id.recognition_info);
			// Only the receipt BraroRexApp reports as in progress shows "being recognized" and the
			// progress bar.
			if(rr.receiptUuid.equals(BraroRexApp.mRecognitionProgressReceiptId))
				tv.setText("Чек распознается");
			else
				tv.setText("Ожидает распознавания");

			ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.recognition_progress);
			if(rr.receiptUuid.equals(BraroRexApp.mRecognitionProgressReceiptId))
			{
				pb.setProgress(BraroRexApp.mRecognitionProgress);
				pb.setVisibility(View.VISIBLE);
			}
			else
			{
				pb.setVisibility(View.GONE);
			}

			ImageView iv = (ImageView) convertView.findViewById(R.id.receipt_lookup_image_thumbnail);

			// Already bound to this URI: break leaves the switch and returns the view without
			// starting another load.
			if(iv.getTag() != null && iv.getTag().equals(rr.imageUri))
				break;
			iv.setImageBitmap(null);
			iv.setTag(rr.imageUri);

			if(rr.imageUri != null)
				new ThumbnailLoadTask(context, iv, rr.imageUri, null).execute();
		}
		break;
		}

		return convertView;
	}

	@Override
	public final int getItemViewType(int position)
	{
		// No info means a pending image set (2); otherwise a recognition error gives 1 and none
		// gives 0.
		return ((ReceiptRecord) getItem(position)).info != null ? (((ReceiptRecord) getItem(position)).recognitionError == null ? 0 : 1) : 2;
	}

	@Override
	public final int getViewTypeCount()
	{
		// Matches the three type values 0 to 2 that getItemViewType returns.
		return 3;
	}

	@Override
	public final long getItemId(int position)
	{
		// Ids come from the record's hashCode and are reported as stable.
		return ((ReceiptRecord) getItem(position)).hashCode();
	}

	@Override
	public final boolean hasStableIds()
	{
		return true;
	}
}

/*
 * Shows a receipt image with its recognized regions and lets the user select one region, by
 * tapping it or by stepping through the list, showing its text and type in a bottom panel. The
 * receipt is taken from the ReceiptInfo cache by the UUID extra, and an optional item UUID
 * preselects that item's cost region. In onStart the image view gets a region decoder, a layout
 * painter and this activity as its tap listener. The static getters let other classes read the
 * receipt and the current selection.
 */
package com.brarorex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.brarorex.graphics.ReceiptRegionDecoder;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognitionContentManager;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.widget.ReceiptImageView;

import java.util.Iterator;
import java.util.UUID;

import unnamed.ReceiptLayoutPainter;

public class ReceiptImageActivity extends Activity
									  implements ReceiptImageView.TapListener
{

	private ReceiptInfo receiptInfo;

    public static ReceiptInfo getReceiptInfo(ReceiptImageActivity rea) {return rea.receiptInfo; }

    private RecognizedFeature selectedFeature;

	public static RecognizedFeature getSelectedFeature(ReceiptImageActivity rea) {
        return rea.selectedFeature;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt_image);

		Intent intent = getIntent();

		UUID receiptUUID = (UUID) intent.getSerializableExtra("com.brarorex.app.RECEIPT_UUID");
		// receiptInfo must be set here, before onStart hands it to the region decoder.
		receiptInfo = ReceiptInfo.getReceiptFromCache(receiptUUID);

		Spinner itemTypeSpinner = (Spinner) findViewById(R.id.spinner_item_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.item_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		itemTypeSpinner.setAdapter(adapter);

		// if opened for an item, find the item and select its feature
		UUID receiptItemUUID = (UUID) intent.getSerializableExtra("com.brarorex.app.RECEIPT_ITEM_UUID");
		// The loop stops at the first item whose id matches. Its cost region is preferred over its
		// full-cost region, and if it has neither, nothing is selected.
		if (receiptItemUUID != null) {
			for (Iterator<ReceiptInfo.Item> itemsIter = receiptInfo.mItems.iterator(); itemsIter.hasNext();) {
				ReceiptInfo.Item recognizedItem = itemsIter.next();
				if (recognizedItem.itemId.equals(receiptItemUUID)) {
					if (recognizedItem.getElementCost() != null) {
						selectFeature(recognizedItem.getElementCost());
					} else if (recognizedItem.getElementFullCost() != null) {
						selectFeature(recognizedItem.getElementFullCost());
					}
					break;
				}
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ReceiptImageView riv = (ReceiptImageView) findViewById(R.id.receiptImageArea);
        riv.setDecoder(new ReceiptRegionDecoder(receiptInfo, this));
        // is required for onTap events to be received properly
        riv.setTapListener(this);
        riv.setReceiptLayoutRenderer(new ReceiptLayoutPainter(this, (byte) 0));
        // software rendering
        riv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Lattices are stacked vertically in list order, so y is reduced by each earlier lattice
	 * height until it falls inside one; for heights 800 and 600 and a tap at y 1000, the second
	 * lattice is chosen at local y 200. Only a feature on that lattice at distance 0 from the
	 * local point is selected, and otherwise the selection is cleared.
	 */
	@Override
	public void onSingleTapConfirmed(int x, int y) {
        // find the lattice under the tap, making y relative to it
        LatticeResolver latticeResolver = null;
        for (Iterator<LatticeResolver> latticeResolverIter = receiptInfo.lattices.iterator();
                latticeResolverIter.hasNext();)
        {
            LatticeResolver candidate = latticeResolverIter.next();
            if (y < candidate.getImageHeight()) {
                latticeResolver = candidate;
                break;
            }
            y -= candidate.getImageHeight();
        }
        // and try to get a feature of close proximity
        RecognizedFeature selectedFeature = null;
        for (Iterator<RecognizedFeature> fIt = this.receiptInfo.features.iterator();
             fIt.hasNext();)
        {
            RecognizedFeature feature = fIt.next();
            if (feature.ltr.equals(latticeResolver) && feature.calcDistFromPixel(x, y) == 0) {
                selectedFeature = feature;
                break;
            }
        }

		selectFeature(selectedFeature);
	}

    /**
     * Stores the selection. A feature opens the bottom panel at content height with its text and
     * type index, and null collapses the panel to zero height. The image view is then invalidated
     * so it redraws.
     */
    private void selectFeature(RecognizedFeature selectedFeature) {
        this.selectedFeature = selectedFeature;
		View bottomPanel = findViewById(R.id.bottomPanel);
		Spinner spinner = (Spinner) findViewById(R.id.spinner_item_type);
        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        if (selectedFeature != null) {
            // show region value
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            EditText text = (EditText) findViewById(R.id.edit_item_value);
            text.setText(selectedFeature.strValue);

			spinner.setSelection(RecognitionContentManager.getIndexOfFeatureType(selectedFeature));
		}
        else {
            params.height = 0;
        }
        bottomPanel.setLayoutParams(params);
		bottomPanel.requestLayout();

        findViewById(R.id.receiptImageArea).invalidate();
    }

    @Override
    public void onLongPress(int x, int y) {

    }

    /**
     * Returning false leaves move gestures unhandled here.
     */
    @Override
    public boolean onMove(PointF pointerCoords, PointF prevPoiterCoords) {
        // do not handle
        return false;
    }

    @Override
    public boolean onMoveEnd() {
        return false;
    }

    /**
     * Steps to the previous feature in list order; it does nothing with no selection or at the
     * first feature.
     */
    public void onPrevFeatureClick(View view) {
        if (selectedFeature != null) {
            int curInd = receiptInfo.features.indexOf(selectedFeature);

            if (curInd > 0) {
                selectFeature(receiptInfo.features.get(curInd - 1));
            }
        }
    }

    /**
     * Steps to the next feature in list order; it does nothing with no selection or at the last
     * feature.
     */
    public void onNextFeatureClick(View view) {
        if (selectedFeature != null) {
            int curInd = receiptInfo.features.indexOf(selectedFeature);

            if (curInd < receiptInfo.features.size() - 1) {
                selectFeature(receiptInfo.features.get(curInd + 1));
            }
        }
    }
}

/*
 * Lets the user inspect and correct recognition results on a scrollable receipt image. A tap
 * selects the nearest recognized feature or item border. A long press picks a run of lattice cells
 * on one text row as a new feature, or as a copy of an existing one. Dragging the handles under a
 * picked feature changes which cells it spans. Touch coordinates cover the stacked images of all
 * lattices and are mapped to one lattice by subtracting each image height in turn. Edits go
 * through RecognitionContentManager with updatingContent raised, so onValuesChanged ignores
 * notifications that arrive during those calls.
 */
package com.brarorex.app;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.app.ReceiptInfo.Item;
import com.brarorex.app.ReceiptInfo.ReceiptChangeListener;
import com.brarorex.app.widget.BottomPanelAnimation;
import com.brarorex.graphics.ReceiptRegionDecoder;
import com.brarorex.math.FPPair;
import com.brarorex.math.ImageObject;
import com.brarorex.math.Lattice;
import com.brarorex.math.Lattice.LatticeCell;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.Pixel;
import com.brarorex.math.RecognitionContentManager;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.RecognizedNumber;
import com.brarorex.math.RecognizedSymbol;
import com.brarorex.math.SumElementFinder;
import com.brarorex.widget.ReceiptImageView;
import com.brarorex.widget.ReceiptImageView.TapListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.ReceiptIconRenderer;
import unnamed.ReceiptLayoutRenderer;
import unnamed.Selection;

public class ReceiptEditImageFragment extends Fragment implements BackListener, ReceiptChangeListener, TapListener {

	/**
	 * Indexed by feature type index: the same index is the button tag passed to
	 * changeSelectedFeatureType and is compared with getIndexOfFeatureType when highlighting.
	 */
	private Button[] featureTypeButtons; 
	/**
	 * Replaced with a fresh instance on every selection change, so fields from an earlier
	 * selection never carry over. Null until the first selection.
	 */
	private Selection selection;
	/**
	 * Vertical offset of each lattice's image inside the stacked source image. It is only read
	 * here, by showFeature and fillFeatureBounds. Any resolver owning a selected feature needs an
	 * entry, because unboxing a missing value into an int throws.
	 */
	public Map<LatticeResolver, Integer> lineOffsets = new HashMap<LatticeResolver, Integer>();
	
	/**
	 * 24 dp in pixels, computed once at class load. For example, density 2.0 gives 48 px.
	 * BraroRexApp.mContext must be set before this class is first used.
	 */
	public static final float handleOffsetPx = 24 * BraroRexApp.mContext.getResources().getDisplayMetrics().density;
	
	/**
	 * Resolved lazily by getReceiptInfo from the UUID in the fragment arguments.
	 */
	ReceiptInfo receiptInfo;
	
	// flag to ignore update of feature text by user input when text updated by application
	boolean ignoreTextChange = false;
	
	// true while updating receipt content (to ignore changes notification from ReceiptInfo)
	boolean updatingContent = false;
	
	// true while lattices are being loaded in background
	boolean loadingInProgress = false;
	
	
	public ReceiptEditImageFragment() {
		
	}

	/**
	 * Static accessors take the fragment explicitly. The anonymous listeners in onCreateView reach
	 * fragment state through them.
	 */
	public static Selection getSelection(ReceiptEditImageFragment fragment) {
		return fragment.selection;
	}

	public static boolean isLoadingInProgress(ReceiptEditImageFragment fragment) {
		return fragment.loadingInProgress;
	}

	public static ReceiptInfo getReceipt(ReceiptEditImageFragment fragment) {
		return fragment.getReceiptInfo();
	}

	/**
	 * Only the receipt UUID is put in the arguments. The receipt itself is looked up from
	 * ReceiptInfo's cache on first use.
	 */
	public static Fragment newInstance(ReceiptInfo receiptInfo) {
		ReceiptEditImageFragment rf = new ReceiptEditImageFragment();
		Bundle bundle = new Bundle();
	    bundle.putSerializable("com.brarorex.app.RECEIPT_UUID", receiptInfo.receiptId);
	    rf.setArguments(bundle);
	    return rf;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_image_edit, null, false);

		// Thirteen slots: index 0 is the table button and 1 to 12 run from number to delete. Every
		// slot must be filled, because the loop below and updateFeatureTypeButtonsBGs dereference
		// each one.
		featureTypeButtons = new Button[13];
		featureTypeButtons[1] = (Button)v.findViewById(R.id.button_feature_type_number);
		featureTypeButtons[2] = (Button)v.findViewById(R.id.button_feature_type_real);
		featureTypeButtons[3] = (Button)v.findViewById(R.id.button_feature_type_date);
		featureTypeButtons[4] = (Button)v.findViewById(R.id.button_feature_type_time);
		featureTypeButtons[5] = (Button)v.findViewById(R.id.button_feature_type_price);
		featureTypeButtons[6] = (Button)v.findViewById(R.id.button_feature_type_count);
		featureTypeButtons[7] = (Button)v.findViewById(R.id.button_feature_type_discount);
		featureTypeButtons[8] = (Button)v.findViewById(R.id.button_feature_type_barcode);
		featureTypeButtons[9] = (Button)v.findViewById(R.id.button_feature_type_letters);
		featureTypeButtons[10] = (Button)v.findViewById(R.id.button_feature_type_name);
		featureTypeButtons[11] = (Button)v.findViewById(R.id.button_feature_type_undef);
		featureTypeButtons[12] = (Button)v.findViewById(R.id.button_feature_type_delete);
		featureTypeButtons[0] = (Button)v.findViewById(R.id.button_feature_type_table);
		
		View.OnClickListener typeClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Type changes only apply while a feature is selected. For items, or with nothing
				// selected, the tap does nothing.
				if (getSelection(ReceiptEditImageFragment.this) != null && getSelection(ReceiptEditImageFragment.this).feature != null)
					changeSelectedFeatureType((Integer)v.getTag());
			}
		};
		
		for (int i = 0; i < featureTypeButtons.length; ++i) {
			Button b = featureTypeButtons[i];
			// Element 1 of the compound drawables is the top drawable. It is replaced by a symbol
			// rendered for this type index, and the other sides are cleared.
			Drawable symbolDrawable = b.getCompoundDrawables()[1];
			symbolDrawable = ReceiptIconRenderer.createSymbolDrawable(i, symbolDrawable);
			b.setCompoundDrawables(null, symbolDrawable, null, null);
			b.setTag(i);
			b.setOnClickListener(typeClickListener);
		}
		

		// These extras come from the hosting activity's intent, not from the fragment arguments.
		// The item is opened only when both the item UUID and the show-image flag are present.
		UUID itemId = (UUID)getActivity().getIntent().getSerializableExtra("com.brarorex.app.RECEIPT_ITEM_UUID");
		if (itemId != null) {
			boolean returnToImage = getActivity().getIntent().getBooleanExtra("com.brarorex.app.SHOW_RECEIPT_IMAGE", false); 
			if (returnToImage) {
				// The freshly inflated view is passed in because getView() is still null inside
				// onCreateView. The buttons above must already exist, because showFeature updates
				// their backgrounds.
				selectItem(itemId, v);
			}
		}
		ReceiptImageView riv = (ReceiptImageView)v.findViewById(R.id.imageViewReceipt);
		riv.setDecoder(new ReceiptRegionDecoder(getReceiptInfo(), getActivity()));
		riv.setTapListener(this);
		riv.setReceiptLayoutRenderer(new ReceiptLayoutRenderer(this, (byte) 0));
		riv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		riv.setLoadListener(new ReceiptImageView.LoadListener() {
			
			@Override
			public void onImagesLoaded() {
				// The view may be gone by the time loading finishes, so the null check guards the
				// progress widgets.
				if (getView() != null) {
					getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.textViewProgressCaption).setVisibility(View.INVISIBLE);
				}				
			}
		});
		boolean lateResolvedLattice = false;
		// The background task runs only if at least one lattice is not loaded yet. When all are
		// loaded, loadingInProgress stays false and nothing is redrawn.
		if (getReceiptInfo().lattices != null) {
			for (LatticeResolver latticeSource: getReceiptInfo().lattices) {				
				if (!latticeSource.isLatticeLoaded()) {
					lateResolvedLattice = true;
					break;
				}
			}
		}
		
		if (lateResolvedLattice) {
			// Set on the UI thread before execute, and cleared in onPostExecute, which also runs
			// on the UI thread.
			loadingInProgress = true;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					for (LatticeResolver f: getReceipt(ReceiptEditImageFragment.this).lattices) {
						// get() is called for every resolver, including ones already loaded, so
						// that every lattice is loaded once the task finishes.
						f.get();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					loadingInProgress = false;
					if (getView() != null) {
						getView().findViewById(R.id.imageViewReceipt).invalidate();
					}
				};
			}.execute();
		}
		
		EditText etFeature = (EditText)v.findViewById(R.id.editTextFeatureText);
		etFeature.addTextChangedListener(new SimpleTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Programmatic setText in showFeature raises this flag. The first afterTextChanged
				// consumes it, so text set by the code is not written back into the feature.
				if (ignoreTextChange) {
					ignoreTextChange = false;
					return;
				}					
					
				if (getSelection(ReceiptEditImageFragment.this) != null && getSelection(ReceiptEditImageFragment.this).feature != null) {
					// User typing overwrites the feature text directly, and the manager then
					// recomputes dependent content. The try/finally lowers updatingContent even if
					// that call throws.
					getSelection(ReceiptEditImageFragment.this).feature.strValue = s.toString();
					try {
						updatingContent = true;
						RecognitionContentManager.updateContentOnFeatureValueChange(getReceipt(ReceiptEditImageFragment.this), getSelection(ReceiptEditImageFragment.this).feature);
					}
					finally {
						updatingContent = false;
					}
				}	
			}
		});		
		
		
		((Button)v.findViewById(R.id.buttonItemBorderMoveBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelection(ReceiptEditImageFragment.this) == null || getSelection(ReceiptEditImageFragment.this).item == null)
					return;

				moveBorder(getSelection(ReceiptEditImageFragment.this).item, getSelection(ReceiptEditImageFragment.this).isStart, -1);
			}
		});	
		
		((Button)v.findViewById(R.id.buttonItemBorderMoveNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelection(ReceiptEditImageFragment.this) == null || getSelection(ReceiptEditImageFragment.this).item == null)
					return;

				moveBorder(getSelection(ReceiptEditImageFragment.this).item, getSelection(ReceiptEditImageFragment.this).isStart, 1);
			}
		});	

		((Button)v.findViewById(R.id.buttonItemBorderDelete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manager returns the item to show after removing the border. It is shown on
				// the same side (start or end) that was selected.
				Item i = RecognitionContentManager.deleteItemBorder(getReceipt(ReceiptEditImageFragment.this), getSelection(ReceiptEditImageFragment.this).item, getSelection(ReceiptEditImageFragment.this).isStart);
				showItem(i, getSelection(ReceiptEditImageFragment.this).isStart);
			}
		});

		((Button)v.findViewById(R.id.buttonLinkFeatures)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelection(ReceiptEditImageFragment.this) == null || getSelection(ReceiptEditImageFragment.this).feature == null)
					return;
				
				// otherFeature is set when the long-pressed cells fell inside an existing feature:
				// feature is then an edited copy and otherFeature the original.
				if (getSelection(ReceiptEditImageFragment.this).otherFeature != null) {
					boolean sameSpan = getSelection(ReceiptEditImageFragment.this).feature.startPosOnLine == getSelection(ReceiptEditImageFragment.this).otherFeature.startPosOnLine && getSelection(ReceiptEditImageFragment.this).feature.endPosOnLine == getSelection(ReceiptEditImageFragment.this).otherFeature.endPosOnLine;
					// The copy still spans the same cells, so there is nothing to merge. The
					// original is simply opened for editing.
					if (sameSpan) {
						showFeature(getSelection(ReceiptEditImageFragment.this).otherFeature, getView());
						return;
					}
					// The span and text of the edited copy are written into the original, which
					// stays in the receipt's feature list. The selection then switches to the
					// original.
					getSelection(ReceiptEditImageFragment.this).otherFeature.startPosOnLine = getSelection(ReceiptEditImageFragment.this).feature.startPosOnLine;
					getSelection(ReceiptEditImageFragment.this).otherFeature.endPosOnLine = getSelection(ReceiptEditImageFragment.this).feature.endPosOnLine;
					getSelection(ReceiptEditImageFragment.this).otherFeature.strValue = getSelection(ReceiptEditImageFragment.this).feature.strValue;
					getSelection(ReceiptEditImageFragment.this).feature = getSelection(ReceiptEditImageFragment.this).otherFeature;
					// Sorting comes after the span change because the list order depends on
					// feature positions.
					RecognitionContentManager.sortFeatures(getReceipt(ReceiptEditImageFragment.this));
					// Exact class match, so only plain RecognizedNumber instances are re-parsed,
					// not subclasses.
					if (getSelection(ReceiptEditImageFragment.this).feature.getClass().equals(RecognizedNumber.class)) {
						SumElementFinder.tryParseNumberFeature((RecognizedNumber)getSelection(ReceiptEditImageFragment.this).feature);
					}
					try {
						updatingContent = true;
						RecognitionContentManager.updateContentOnFeatureValueChange(getReceipt(ReceiptEditImageFragment.this), getSelection(ReceiptEditImageFragment.this).feature);
					}
					finally {
						updatingContent = false;
					}
					showFeature(getSelection(ReceiptEditImageFragment.this).feature, getView());
				}
				else {
					// No original feature exists, so the newly built feature is added to the
					// receipt as it is, then the list is re-sorted.
					getReceipt(ReceiptEditImageFragment.this).features.add(getSelection(ReceiptEditImageFragment.this).feature);
					RecognitionContentManager.sortFeatures(getReceipt(ReceiptEditImageFragment.this));
					
					showFeature(getSelection(ReceiptEditImageFragment.this).feature, getView());
				}			
			}
		});	

		((Button)v.findViewById(R.id.buttonUnlinkFeatures)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getSelection(ReceiptEditImageFragment.this) == null)
					return;
				
				// With an existing feature under the press, unlinking falls back to editing that
				// original. Otherwise the pick is dropped.
				if (getSelection(ReceiptEditImageFragment.this).otherFeature != null) {
					// have some other feautres selected. Select one of them to edit
					showFeature(getSelection(ReceiptEditImageFragment.this).otherFeature, getView());
				}
				else {					
					// have just one feature selected. Deselect it.
					selectFeatures(null, null);
				}
			}
		});	
		
		// Paired with removeChangeListener in onDestroyView, so the receipt stops calling back
		// once the view is gone.
		getReceiptInfo().addChangeListener(this);
		
		return v;
	}

	
	protected void updateFeatureTypeButtonsBGs() {
		// Stays -1 with no feature selected, which matches no button, so every button gets the
		// light background.
		int eventFeatureTypeIndex = -1;
		if (selection != null && selection.feature != null)
			eventFeatureTypeIndex = RecognitionContentManager.getIndexOfFeatureType(selection.feature);
		
		for (int i = 0; i < featureTypeButtons.length; ++i) {
			featureTypeButtons[i].setBackgroundResource(eventFeatureTypeIndex == i? R.drawable.sq_white_trans: R.drawable.sq_white_trans_light);
		}
	}


	private ReceiptInfo getReceiptInfo() {
		// The cache lookup happens once. Later calls return the stored reference even if the cache
		// changes.
		if (receiptInfo == null)
			receiptInfo = ReceiptInfo.getReceiptFromCache((UUID)getArguments().getSerializable("com.brarorex.app.RECEIPT_UUID"));	
		
		return receiptInfo;
	}
	
	
	
	private void showFeature(final RecognizedFeature feature, View parentView) {
		// hide item info if visible
		if (feature != null) {
			showItem(null, false);
			selectFeatures(null, null);
		}
		selection = new Selection(this, (byte) 0);
		selection.feature = feature;

		final View panel = parentView.findViewById(R.id.FeatureEdit);
		final View panelParent = parentView.findViewById(R.id.editFeatureParent);
		if (feature != null) {			
			BottomPanelAnimation.showPanel(panel);
			EditText et = (EditText)parentView.findViewById(R.id.editTextFeatureText);
			// Raised before setText so the watcher skips the change it is about to receive.
			ignoreTextChange = true;
			et.setText(feature.strValue);
			
			updateFeatureTypeButtonsBGs();	

			// The scroll into view runs 750 ms later, after the panel animation has started. It
			// re-reads getView() because the fragment's view may have been destroyed in the
			// meantime.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					View parentView = getView();
					if (parentView == null)
						return;
					
					ImageObject ioLeft = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.startPosOnLine).imageObject;			
					ImageObject ioRight = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.endPosOnLine).imageObject;
					int leftX = ioLeft.getMinX();
					int rightX = ioRight.getMaxX();
					int topY = Integer.MAX_VALUE;
					int bottomY = Integer.MIN_VALUE;
					
					List<Pixel> hList;
					// The bottom edge is the lowest point of the border below the feature's row.
					// The top edge is the highest point of the border below the previous row. Both
					// are shifted by the lattice's offset into stacked-image coordinates.
					hList = feature.ltr.get().getRowDownHorzBorder(feature.ltLineIndex, leftX, rightX);

					for (Pixel p: hList) {
						int y = p.y + lineOffsets.get(feature.ltr);
						if (y > bottomY)
							bottomY = y;
					}
					
					hList = feature.ltr.get().getRowDownHorzBorder(feature.ltLineIndex - 1, leftX, rightX);

					for (Pixel p: hList) {
						int y = p.y + lineOffsets.get(feature.ltr);
						if (y < topY)
							topY = y;
					}
					
					ReceiptImageView riv = (ReceiptImageView)parentView.findViewById(R.id.imageViewReceipt);
					// Visible area in source pixels, compared with the feature box to find how far
					// to pan.
					PointF topLeft = riv.viewToSourceCoord(0, 0);
					PointF bottomRight = riv.viewToSourceCoord(riv.getWidth(), riv.getHeight());
					float shiftX = 0;
					float shiftY = 0;
					// Scrolls just enough to show the far edge, but never past the near edge.
					// Example: view x 100..500 and feature 450..600 give min(350, 100) = 100. A
					// feature at 450..1000 gives min(350, 500) = 350, which keeps its left edge in
					// view.
					if (leftX < topLeft.x)
						shiftX = leftX - topLeft.x;
					else if (rightX > bottomRight.x)
						shiftX = Math.min(leftX - topLeft.x, rightX - bottomRight.x);

					if (topY < topLeft.y)
						shiftY = topY - topLeft.y;
					else if (bottomY > bottomRight.y)
						shiftY = Math.min(topY - topLeft.y, bottomY - bottomRight.y);
					
					// Only animates when the feature is partly off screen. A fully visible feature
					// leaves the view still.
					if (!(shiftX == 0 && shiftY == 0)) {
						PointF curCenter = riv.getCenter();				
						riv.animateCenter(new PointF(curCenter.x + shiftX, curCenter.y + shiftY)).start();
					}
					
				}
			}, 750);		
		}
		else {
			BottomPanelAnimation.hidePanel(panel);
		}

		// Redrawn in both branches so the highlight of the new or cleared selection updates.
		parentView.findViewById(R.id.imageViewReceipt).invalidate();
	}

	
	private void showItem(Item item, boolean isStart) {
		// hide feature info if visible		
		if (item != null) {
			// As in showFeature, clearing only happens for a non-null item, which keeps the three
			// show and select methods from looping.
			showFeature(null, getView());
			selectFeatures(null, null);
		}				
		
		selection = new Selection(this, (byte) 0);
		selection.item = item;
		selection.isStart = isStart;
		
		// getView() can be null, for example when called during onCreateView, so panel animation
		// is skipped then.
		if (getView() != null) {
			View moveButtons = getView().findViewById(R.id.itemEditButtons);
			if (moveButtons != null) {
				if (item != null)
					BottomPanelAnimation.showPanel(moveButtons);
				else
					BottomPanelAnimation.hidePanel(moveButtons);
			}
		}
	}
	
	
	private void selectFeatures(RecognizedFeature feature, RecognizedFeature otherFeature) {
		// hide feature edit panel and item edit panel
		if (feature != null) {
			showFeature(null, getView());
			showItem(null, false);
		}				
		
		selection = new Selection(this, (byte) 0);
		selection.feature = feature;
		selection.otherFeature = otherFeature;
		selection.active = true;

		
		if (getView() != null) {
			// Handle geometry is computed only when the view exists and a feature is picked.
			if (feature != null)
				fillFeatureBounds(feature);
			
			View panel = getView().findViewById(R.id.LinkFeaturesList);
			if (feature != null) {
				BottomPanelAnimation.showPanel(panel);
				((TextView)getView().findViewById(R.id.textViewEditFeatureCaption)).setText(feature.strValue);
			}
			else {
				BottomPanelAnimation.hidePanel(panel);
			}
		}
	}
	
	/**
	 * Fills the selection box in stacked source coordinates. The left and right x come from the
	 * first and last cells. Each bottom is the border below the row at that single column, or the
	 * object's maxY when no border pixel is found. The drag range is reset to the feature's full
	 * width.
	 */
	private void fillFeatureBounds(RecognizedFeature feature) {
		ImageObject ioLeft = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.startPosOnLine).imageObject;		
		ImageObject ioRight = feature.ltr.get().getLatticeCell(feature.ltLineIndex, feature.endPosOnLine).imageObject;
		selection.leftX = ioLeft.getMinX();
		selection.rightX = ioRight.getMaxX();
		selection.leftTop = ioLeft.getMinY() + lineOffsets.get(feature.ltr);
		selection.rightTop = ioRight.getMinY() + lineOffsets.get(feature.ltr);
		
		Lattice lattice = feature.ltr.get();		
		List<Pixel> hList;
		hList = lattice.getRowDownHorzBorder(feature.ltLineIndex, ioLeft.getMinX(), ioLeft.getMinX());
		selection.leftBottom = lineOffsets.get(feature.ltr) + (hList.isEmpty()? ioLeft.getMaxY(): (int)hList.get(0).y);

		hList = lattice.getRowDownHorzBorder(feature.ltLineIndex, ioRight.getMaxX(), ioRight.getMaxX());
		selection.rightBottom = lineOffsets.get(feature.ltr) + (hList.isEmpty()? ioRight.getMaxY(): (int)hList.get(0).y);

		selection.dragMin = selection.leftX;
		selection.dragMax = selection.rightX;
		selection.dragging = false;
	}

	/**
	 * Hides all three panels and ends with an empty, active selection.
	 */
	private void clearSelection() {
		showFeature(null, getView());
		showItem(null, false);
		selectFeatures(null, null);
	}
	
	
	protected void changeSelectedFeatureType(int typeIndex) {
		RecognizedFeature newFeature;
		// send to manager
		try {
			updatingContent = true;
			// The manager may return a different object when the type changes class. The old
			// selection then points at the replaced feature, so the new one is shown instead.
			newFeature = RecognitionContentManager.updateContentOnFeatureTypeChange(getReceiptInfo(), selection.feature, typeIndex);
		}
		finally {
			updatingContent = false;
		}
		
		if (newFeature != selection.feature) {
			// feature type changed
			showFeature(newFeature, getView());
		}
		else {
			// just update feautre info
			ReceiptImageView riv = (ReceiptImageView)getView().findViewById(R.id.imageViewReceipt);
			riv.invalidate();
			updateFeatureTypeButtonsBGs();
		}
	}

	protected void moveBorder(Item item, boolean isStart, int step) {
		try {
			updatingContent = true;
			// The item edit panel stays open. Only the image is redrawn to show the moved border.
			RecognitionContentManager.moveBorder(getReceiptInfo(), item, isStart, step);
		}
		finally {
			updatingContent = false;
		}
		
		// redraw the receipt image
		ReceiptImageView riv = (ReceiptImageView)getView().findViewById(R.id.imageViewReceipt);
		riv.invalidate();		
	}
	
	
	@Override
	public void onSingleTapConfirmed(int x, int y) {
		LatticeResolver ltr = null;
		
		// Converts y from stacked coordinates to the tapped lattice's own coordinates. Example:
		// heights 1000 and 800 with y = 1300 pick the second lattice with y = 300. A y past all
		// images leaves ltr null, so nothing below matches.
		for (LatticeResolver ltSrc: getReceiptInfo().lattices) {
			if (y < ltSrc.getImageHeight()) {
				ltr = ltSrc;
				break;
			}
			y -= ltSrc.getImageHeight();
		}
		
		Selection selection = null;
		// look through features
		int minDist = Integer.MAX_VALUE;
		for (RecognizedFeature feature: getReceiptInfo().features) {
			if (!(feature.ltr.equals(ltr)))
				continue;
			
			// Zero means the tap is inside the feature, which opens it at once. Otherwise the
			// closest feature is remembered and competes with item borders below.
			int dist = feature.calcDistFromPixel(x, y);
			if (dist == 0) {
				// inside feature. Show feature info
				showFeature(feature, getView());
				return;
			}
			else if (dist < minDist) {
				// closest so far
				minDist = dist;
				selection = new Selection(this, (byte) 0);
				selection.feature = feature;
			}			
		}
		
		// Item borders share minDist with features, so a border closer than the nearest feature
		// wins. Only the first item's top border is tested; every item's bottom border is.
		for (int itemId = 0; itemId < getReceiptInfo().mItems.size(); ++itemId) {
			Item item = getReceiptInfo().mItems.get(itemId);		
			if (item.lines != null && !item.lines.isEmpty()) {
				if (itemId == 0) {
					// check if it is top border of the first item
					FPPair<LatticeResolver, Integer> startLine = item.lines.get(0);
					if (startLine.first.equals(ltr)) {
						// The top border of the first item is the border below the row before its
						// first line.
						List<Pixel> hList = ltr.get().getRowDownHorzBorder(startLine.second - 1, ltr.get().getMinX(), ltr.get().getMaxX());
						int dist = distanceToPolyline(x, y, hList);
						if (dist < minDist) {
							minDist = dist;
							selection = new Selection(this, (byte) 0);
							selection.item = item;
							selection.isStart = true;
						}
					}
				}		
				FPPair<LatticeResolver, Integer> lastLine = item.lines.get(item.lines.size() - 1);
				if (lastLine.first.equals(ltr)) {
					List<Pixel> hList = ltr.get().getRowDownHorzBorder(lastLine.second, ltr.get().getMinX(), ltr.get().getMaxX());
					int dist = distanceToPolyline(x, y, hList);
					if (dist < minDist) {
						minDist = dist;
						selection = new Selection(this, (byte) 0);
						selection.item = item;
						selection.isStart = false;
					}
				}
			}					
		}

		if (selection == null) {
			// deselect current
			clearSelection();
		}
		else {			
			DisplayMetrics dm = new DisplayMetrics();		
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			float scale = ((ReceiptImageView)getView().findViewById(R.id.imageViewReceipt)).getScale();

			// The limit is converted from inches to source pixels via screen dpi over zoom.
			// Example: densityDpi 320 and scale 2 give round(0.0394 * 320 / 2) = 6 px for
			// features, and round(0.118 * 320 / 2) = 19 px for borders.
			if (selection.feature != null) {
				// features receive a 1 mm clickable region (in inches)
				float featureClickRegionSmall = 0.03937008f;
				if (minDist <= Math.round(featureClickRegionSmall * dm.densityDpi / scale)) {
					// show features edit
					showFeature(selection.feature, getView());
				}
				else {
					// deselect current
					clearSelection();
				}
			}
			else {
				// item borders click region must by big enough (3 mm in inches)
				float borderClickRegionLarge = 0.11811024f;
				if (minDist <= Math.round(borderClickRegionLarge * dm.densityDpi / scale)) {					
					showItem(selection.item, selection.isStart);
					return;
				}
				else {
					// deselect current
					clearSelection();
				}				
			}			
		}

	}


	@Override
	public void onLongPress(int x, int y) {
		// check if feature bounds selected
		if (selection != null && selection.active && selection.feature != null) {
			if (selection.dragging)
				return;
			
			ReceiptImageView riv = (ReceiptImageView)getView().findViewById(R.id.imageViewReceipt);			
			PointF viewZero = riv.sourceToViewCoord(0, 0);
			float viewStartX = viewZero.x;
			float viewStartY = viewZero.y;
			float scale = riv.getScale();
			
			// These handle rectangles run from the top of the box down to 2 * handleOffsetPx below
			// its bottom. The handles in onMove start at the box bottom instead.
			RectF leftHandle = new RectF(viewStartX + selection.leftX * scale - handleOffsetPx, viewStartY + selection.leftTop * scale, 
										viewStartX + selection.leftX * scale, viewStartY + selection.leftBottom * scale + 2*handleOffsetPx);
			if (leftHandle.contains(x, y))
				return;
			
			RectF rightHandle = new RectF(viewStartX + selection.rightX * scale, viewStartY + selection.rightTop * scale, 
					viewStartX + selection.rightX * scale + handleOffsetPx, viewStartY + selection.rightBottom * scale + 2*handleOffsetPx);
			if (rightHandle.contains(x, y))
				return;
		}
		RecognizedFeature feature = null;
		RecognizedFeature mergeTo = null;
		LatticeResolver ltr = null;
		
		for (LatticeResolver ltSrc: getReceiptInfo().lattices) {
			if (y < ltSrc.getImageHeight()) {
				ltr = ltSrc;
				break;
			}
			y -= ltSrc.getImageHeight();
		}
		
		if (ltr == null)
			return;		
		Lattice lattice = ltr.get();
		
		// The row index comes from the lattice's getRns() mapping of the local point. A row
		// outside the lattice's range ends the gesture.
		int i = lattice.getRns().calcRN(lattice.getRns().calcZ(x, y));
		if (i > lattice.getMaxI() || i < lattice.getMinI())
			return;
		
		Lattice.LatticeCell findCell = null;
		int findJ = 0;
		
		Lattice.LatticeCell foundCell = null;
		int foundJ = 0;
		
		// Scans the row left to right. foundCell is the first cell whose maxX reaches x. findCell
		// is the last cell before or at it whose minX is at or left of x. Example: cells 10..20
		// and 30..40 with x = 25 give the two flanking cells, while x = 35 gives the second cell
		// for both.
		for (int j = lattice.getMinJ(); j <= lattice.getMaxJ(); ++j) {
			LatticeCell lc = lattice.getLatticeCell(i, j);
			if (lc  == null)
				continue;
			
			if (lc.imageObject.getMinX() <= x) {
				findCell = lc;
				findJ = j;
			}			
			if (lc.imageObject.getMaxX() >= x) {
				foundCell = lc;
				foundJ = j;
				break;
			}
		}
		
		// Either end is missing when x lies before the first cell or after the last one.
		if (findCell == null || foundCell == null)
			return;
		
		// look for an existing feature covering the pressed cells
		for (RecognizedFeature f: getReceiptInfo().features) {
			// An existing feature is reused only if it is on the same lattice and row and covers
			// the whole pressed range.
			if (!(f.ltr.equals(ltr) && f.ltLineIndex == i))
				continue;
			if (!(f.startPosOnLine <= findJ && f.endPosOnLine >= foundJ))
				continue;
			
			// found matching feature
			feature = f.copy();
			mergeTo = f;
			break;
		}			
		
		if (feature == null) {
			feature = new RecognizedFeature();
			feature.ltr = ltr;
			feature.ltLineIndex = i;			
			feature.startPosOnLine = findJ;

			// Grows the new feature in both directions until the first missing cell, so it spans
			// the run of adjacent cells around the press.
			while (true) {
				LatticeCell lc = lattice.getLatticeCell(i, feature.startPosOnLine - 1);
				if (lc == null)
					break;
				feature.startPosOnLine--;
			}
			
			feature.endPosOnLine = foundJ;
			while (true) {
				LatticeCell lc = lattice.getLatticeCell(i, feature.endPosOnLine + 1);
				if (lc == null)
					break;
				feature.endPosOnLine++;
			}
			
			updateFeatureText(feature);
		}			

		if (feature != null) {
			selectFeatures(feature, mergeTo);
		}		
	}


	@Override
	public boolean onMove(PointF start, PointF stop) {		
		// check if feature bounds selected
		if (selection != null && selection.active && selection.feature != null) {			
			ReceiptImageView riv = (ReceiptImageView)getView().findViewById(R.id.imageViewReceipt);			
			PointF viewZero = riv.sourceToViewCoord(0, 0);
			float viewStartX = viewZero.x;
			float viewStartY = viewZero.y;
			float scale = riv.getScale();
			
			RectF leftHandle = new RectF(viewStartX + selection.leftX * scale - handleOffsetPx, viewStartY + selection.leftBottom * scale, 
										viewStartX + selection.leftX * scale, viewStartY + selection.leftBottom * scale + 2*handleOffsetPx);
			if (leftHandle.contains(start.x, start.y)) {
				// The handle x is converted from view to source pixels. The clamps keep dragMin at
				// least one pixel left of dragMax. Example: dragMax 200 and a pointer at 250 leave
				// dragMin at 199.
				selection.dragMin = Math.round((stop.x - viewStartX) / scale);
				selection.dragMin = Math.min(selection.dragMin, selection.dragMax - 1);
				selection.dragging = true;
				refreshFeatureFromBounds();
				return true;
			}			
			
			RectF rightHandle = new RectF(viewStartX + selection.rightX * scale, viewStartY + selection.rightBottom * scale, 
					viewStartX + selection.rightX * scale + handleOffsetPx, viewStartY + selection.rightBottom * scale + 2*handleOffsetPx);
			if (rightHandle.contains(start.x, start.y)) {
				selection.dragMax = Math.round((stop.x - viewStartX) / scale);
				selection.dragMax = Math.max(selection.dragMax, selection.dragMin + 1);
				selection.dragging = true;
				refreshFeatureFromBounds();
				return true;
			}
		}
		
		return false;
	}

	
	private void refreshFeatureFromBounds() {
		Lattice lattice = selection.feature.ltr.get();
		// Starts with an empty span (start past maxJ, end before minJ) that the overlap test below
		// widens. If no cell overlaps, start stays above end and the text becomes empty.
		selection.feature.startPosOnLine = lattice.getMaxJ() + 1;
		selection.feature.endPosOnLine = lattice.getMinJ() - 1;
		
		for (int j = lattice.getMinJ(); j <= lattice.getMaxJ(); ++j) {			
			LatticeCell lc = lattice.getLatticeCell(selection.feature.ltLineIndex, j);
			if (lc == null)
				continue;

			// check overlap
			int overlap = Math.min(selection.dragMax, lc.imageObject.getMaxX()) - Math.max(selection.dragMin, lc.imageObject.getMinX()) + 1;
			if (overlap > 0) {
				if (j < selection.feature.startPosOnLine)
					selection.feature.startPosOnLine = j;								
				if (j > selection.feature.endPosOnLine)
					selection.feature.endPosOnLine = j;
			}						
		}	
		
		// Only the caption is updated while dragging. The handle box is recomputed in onMoveEnd.
		updateFeatureText(selection.feature);
		((TextView)getView().findViewById(R.id.textViewEditFeatureCaption)).setText(selection.feature.strValue);
	}

	@Override
	public boolean onMoveEnd() {
		// check if feature bounds selected
		if (selection != null && selection.active && selection.feature != null && selection.dragging) {			
			// Returns true only if a drag of the picked feature's handles was under way. The
			// bounds then snap to the cells chosen during the drag.
			fillFeatureBounds(selection.feature);
			getView().findViewById(R.id.imageViewReceipt).invalidate();
		}
		else
			return false;
		
		return true;
	}

	/**
	 * Rebuilds the text with one character per cell position. A missing cell or a zero symbol
	 * becomes a space. Example: cells '1', none, '5' give "1 5".
	 */
	private static void updateFeatureText(RecognizedFeature feature) {
		feature.strValue = "";
		for (int j = feature.startPosOnLine; j <= feature.endPosOnLine; ++j) {
			LatticeCell lc = feature.ltr.get().getLatticeCell(feature.ltLineIndex, j);
			RecognizedSymbol rs = (lc == null? null: lc.getRecognizedSymbol());
			char ch = (rs == null? 0: rs.getSymbol());
			String symbolLetter = " ";
			if (ch != 0)
				symbolLetter = Character.toString(ch);
			feature.strValue += symbolLetter;
		}
	}
	
	
	/**
	 * Returns Integer.MAX_VALUE for fewer than two points, so such a border can never beat minDist
	 * in onSingleTapConfirmed.
	 */
	private static int distanceToPolyline(int x, int y, List<Pixel> polyline) {
		int minDist = Integer.MAX_VALUE;
		
		for (int i = 1; i < polyline.size(); ++i) {
			Pixel p1 = polyline.get(i - 1);
			Pixel p2 = polyline.get(i);
			int dist;
			
			int x1 = p1.x, y1 = p1.y, x2 = p2.x, y2 = p2.y;
			 // d is the dot product from p2. The test below is the dot product from p1. A negative
			 // value means the point projects beyond that end, so the distance to the endpoint is
			 // used.
			 int d = (x-x2)*(x1-x2) + (y-y2)*(y1-y2);

			 if (((x-x1)*(x2-x1) + (y-y1)*(y2-y1)) < 0.0f) {
				 dist = (int)Math.sqrt((x-x1)*(x-x1) + (y-y1)*(y-y1));
			 }
			 else if (d < 0.0f) {
				 dist = (int)Math.sqrt((x-x2)*(x-x2) + (y-y2)*(y-y2));
			 }

			 else {
				 // Perpendicular distance, as the cross product over the segment length, in
				 // integer arithmetic that truncates. Example: segment (0,0)-(10,0) and point
				 // (5,3) give |0 - 30| / 10 = 3.
				 dist = Math.abs((y2-y1)*x - (x2-x1)*y+x2*y1 - y2*x1) 
						 / (int)Math.round(Math.sqrt((y2-y1)*(y2-y1) + (x2-x1)*(x2-x1)));
			 }
			
			if (dist < minDist)
				minDist = dist;
		}
		
		return minDist;
	}


	@Override
	public void onItemsListChanged(ReceiptInfo ri) {
		// ignore changes in items list
	}


	@Override
	public void onValuesChanged(ReceiptInfo ri) {
		// Changes made through this fragment's own manager calls are ignored here. Those handlers
		// redraw themselves.
		if (updatingContent)
			return;
		
		View parentView = getView();
		if (parentView == null)
			return;
		
		// Refreshes the edit panel only in edit mode. In feature-picking mode, selection.active is
		// set and the panel is left alone.
		if (selection != null && selection.feature != null && !selection.active)
			showFeature(selection.feature, parentView);		
		
		ReceiptImageView riv = (ReceiptImageView)parentView.findViewById(R.id.imageViewReceipt);
		riv.invalidate();
	}

	public void onShown() {
	}

	@Override
	public boolean onBackPressed() {		
		// Returns true only when a feature or item was selected and got cleared. Otherwise back
		// handling is left to the caller.
		if (selection == null)
			return false;
		else if (selection.feature != null || selection.item != null)
			clearSelection();
		else
			return false;

		return true;
	}
	
	public void selectItem(UUID itemId, View parentView) {
		if (parentView == null)
			parentView = getView();
		
		if (parentView == null)
			return;
		
		// Prefers the item's cost feature, then its full cost. If an item has neither, nothing is
		// shown.
		for (Item i: getReceiptInfo().mItems) {
			if (i.itemId.equals(itemId)) {
				// found item
				if (i.getElementCost() != null) {
					RecognizedFeature e = i.getElementCost();
					showFeature(e, parentView);
				}
				else if (i.getElementFullCost() != null) {
					RecognizedFeature e = i.getElementFullCost();
					showFeature(e, parentView);
				}					
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		getReceiptInfo().removeChangeListener(this);

		super.onDestroyView();
	}
}

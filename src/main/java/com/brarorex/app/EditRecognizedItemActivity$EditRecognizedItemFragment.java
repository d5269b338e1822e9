/*
 * Shows one receipt item as a pager page. It resolves the receipt and the item from the UUIDs in
 * its arguments, fills the name, price, amount, full cost, discount and cost-to-pay fields, and
 * shows an image decoded for the item. Each field carries a ReceiptItemTag whose type number
 * selects the quantity: 1 price, 2 amount, 3 full cost, 4 discount, 5 cost to pay, 6 name. The two
 * price/amount fields are also registered in the host activity's shared column lists, so a swap
 * can retag the fields of every live page. updateValidity cross-checks the five quantities and
 * shows an icon beside each field that is missing but derivable, or that disagrees; tapping an
 * icon recalculates that field through the activity's recalculateFromField and rechecks. getItem
 * must resolve before onCreateView builds the fields, and onDestroyView unregisters the fields
 * again.
 */
package com.brarorex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.brarorex.graphics.ImageUtil;
import com.brarorex.graphics.LatticeImageRegionDecoder;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;

import java.util.Objects;
import java.util.UUID;

import unnamed.ItemFieldWatcher;
import unnamed.ReceiptItemTag;

public class EditRecognizedItemActivity$EditRecognizedItemFragment extends Fragment {
		
		/**
		 * Cached receipt and item, filled lazily by getReceipt and getItem. The click listeners
		 * and updateValidity read these fields directly, so they rely on getItem having run first.
		 */
		ReceiptInfo 		receipt;
		ReceiptInfo.Item item;
		/**
		 * This page's two price/amount fields. The same instances sit in the activity's
		 * firstColumnFields and secondColumnFields until onDestroyView removes them.
		 */
		EditText				firstColumnEdit;
		EditText				secondColumnEdit;
		private ImageButton 	categoryBtn;
		
		/**
		 * Looks the receipt up in the ReceiptInfo cache by the RECEIPT_UUID argument on first use
		 * and then keeps it.
		 */
		private ReceiptInfo getReceipt() {
			if (receipt == null) {
				receipt = ReceiptInfo.getReceiptFromCache((UUID) getArguments().getSerializable("com.brarorex.app.RECEIPT_UUID"));
			}
			return receipt;
		}
		
		final ReceiptInfo.Item getItem() {
			if (item == null) {
				// When the item id is no longer in the receipt, the index is -1 and item stays
				// null, so the lookup is repeated on the next call.
				int itemIndex = getReceipt().getIndexByItemId(getArguments().getSerializable("com.brarorex.app.RECEIPT_ITEM_UUID"));
				if (itemIndex != -1)
					item = getReceipt().mItems.get(itemIndex);
			}
			return item;
		}

		/**
		 * Stores only the receipt and item UUIDs, so the page can be rebuilt from its arguments.
		 * sectionNumber must be a valid index into mItems.
		 */
		public static EditRecognizedItemActivity$EditRecognizedItemFragment newInstance(int sectionNumber, ReceiptInfo receipt) {
			EditRecognizedItemActivity$EditRecognizedItemFragment fragment = new EditRecognizedItemActivity$EditRecognizedItemFragment();
			Bundle args = new Bundle();
			args.putSerializable("com.brarorex.app.RECEIPT_UUID", receipt.receiptId);
			args.putSerializable("com.brarorex.app.RECEIPT_ITEM_UUID", receipt.mItems.get(sectionNumber).itemId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_edit_recognized_item, container, false);
			// Calling getItem here also fills the receipt and item fields used below. The root is
			// tagged even when item is null, and without an item the page stays empty with no
			// listeners.
			rootView.setTag(getItem());
			if (item == null)
				return rootView;
			final EditRecognizedItemActivity activity = (EditRecognizedItemActivity) getActivity();
			categoryBtn = (ImageButton)rootView.findViewById(R.id.itemCategoryButton);
			Category category = Category.getCategory(item.categoryName);
			categoryBtn.setImageBitmap(category != null ? category.getIconBitmap() : Category.imageNoCategory);
			categoryBtn.setTag(item);
			
			// The picker receives the receipt and item ids and is started from this fragment, so
			// its result comes back to this fragment's onActivityResult.
			categoryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent categoryPickIntent = new Intent(getActivity(), CategorySelectorActivity.class);
					categoryPickIntent.putExtra("com.brarorex.app.RECEIPT_UUID", receipt.receiptId);
					categoryPickIntent.putExtra("com.brarorex.app.RECEIPT_ITEM_UUID", item.itemId);
					startActivityForResult(categoryPickIntent, ComConst.REQUEST_SELECT_CATEGORY);
				}
			});
			
			ImageButton swap = (ImageButton)rootView.findViewById(R.id.header_segment_tint_buttons);
			final Drawable tintedIcon = swap.getDrawable();
			// mutate gives this button its own drawable state, so the colour filter does not tint
			// other users of the same drawable.
			tintedIcon.mutate().setColorFilter(getResources().getColor(R.color.toolbar), PorterDuff.Mode.SRC_IN);
			swap.setImageDrawable(tintedIcon);
			swap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the receipt-wide rotatedPriceAndAmount flag, then retags every
					// registered column field on all live pages. When rotated, the first column
					// means amount (type 2) and the second means price (type 1); otherwise it is
					// the reverse. Field texts are not rewritten here, and only this page's
					// indicators are rechecked.
					receipt.rotatePriceAndAmount();

					EditRecognizedItemActivity parentActivity = (EditRecognizedItemActivity) getActivity();
					for (EditText e : parentActivity.firstColumnFields) {
						e.setHint(receipt.rotatedPriceAndAmount ? R.string.hint_field_item_amount : R.string.hint_field_item_price);
						// A new tag replaces the old one and keeps the old tag's item, changing
						// only the type.
						e.setTag(new ReceiptItemTag(((ReceiptItemTag) e.getTag()).item, receipt.rotatedPriceAndAmount ? 2 : 1));
					}
					for (EditText e : parentActivity.secondColumnFields) {
						e.setHint(receipt.rotatedPriceAndAmount ? R.string.hint_field_item_price : R.string.hint_field_item_amount);
						e.setTag(new ReceiptItemTag(((ReceiptItemTag) e.getTag()).item, receipt.rotatedPriceAndAmount ? 1 : 2));
					}

					refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment.this);
				}
			});
			
			AutoCompleteTextView itemNameView = (AutoCompleteTextView)rootView.findViewById(R.id.item_name_edit);
			itemNameView.setText(getItem().mItemName);
			itemNameView.setTag(new ReceiptItemTag(getItem(), 6));
			itemNameView.addTextChangedListener(new ItemFieldWatcher(Objects.requireNonNull(activity), itemNameView, this));
			itemNameView.setAdapter(Commodity.createAutoCompleteAdapter(getActivity()));

			firstColumnEdit = (EditText)rootView.findViewById(R.id.item_column1_edit);
			((EditRecognizedItemActivity)getActivity()).firstColumnFields.add(this.firstColumnEdit);
			// Unrotated, the first column shows the price and the second the amount. The tag type
			// must match the value shown, because recalculateFromField writes the quantity named
			// by the tag into this field.
			firstColumnEdit.setText(receipt.rotatedPriceAndAmount ? getItem().getAmountString(false) : getItem().getPriceString(false));
			firstColumnEdit.setHint(receipt.rotatedPriceAndAmount ? R.string.hint_field_item_amount : R.string.hint_field_item_price);
			firstColumnEdit.setTag(new ReceiptItemTag(getItem(), receipt.rotatedPriceAndAmount ? 2 : 1));
			firstColumnEdit.addTextChangedListener(new ItemFieldWatcher(Objects.requireNonNull(activity), firstColumnEdit, this));
			// The cast requires the host activity to implement View.OnFocusChangeListener, which
			// EditRecognizedItemActivity does.
			firstColumnEdit.setOnFocusChangeListener((View.OnFocusChangeListener) getActivity());
			
			secondColumnEdit = (EditText)rootView.findViewById(R.id.item_column2_edit);
			((EditRecognizedItemActivity)getActivity()).secondColumnFields.add(this.secondColumnEdit);
			secondColumnEdit.setText(receipt.rotatedPriceAndAmount ? getItem().getPriceString(false) : getItem().getAmountString(false));
			secondColumnEdit.setHint(receipt.rotatedPriceAndAmount ? R.string.hint_field_item_price : R.string.hint_field_item_amount);
			secondColumnEdit.setTag(new ReceiptItemTag(getItem(), receipt.rotatedPriceAndAmount ? 1 : 2));
			secondColumnEdit.addTextChangedListener(new ItemFieldWatcher(Objects.requireNonNull(activity), secondColumnEdit, this));
			secondColumnEdit.setOnFocusChangeListener((View.OnFocusChangeListener) getActivity());

			// Full cost, discount and cost to pay keep the fixed tag types 3, 4 and 5 regardless
			// of rotation.
			final EditText	fullCostEdit = (EditText)rootView.findViewById(R.id.full_cost_edit);
			fullCostEdit.setText(getItem().getFullCostString(false));
			fullCostEdit.setTag(new ReceiptItemTag(getItem(), 3));
			fullCostEdit.addTextChangedListener(new ItemFieldWatcher(Objects.requireNonNull(activity), fullCostEdit, this));
			fullCostEdit.setOnFocusChangeListener((View.OnFocusChangeListener) getActivity());
			
			final EditText	discountEdit = (EditText)rootView.findViewById(R.id.discount_edit);
			discountEdit.setText(getItem().getDiscountString(false));
			discountEdit.setTag(new ReceiptItemTag(getItem(), 4));
			discountEdit.addTextChangedListener(new ItemFieldWatcher(Objects.requireNonNull(activity), discountEdit, this));
			discountEdit.setOnFocusChangeListener((View.OnFocusChangeListener) getActivity());

			final EditText	costToPayEdit = (EditText)rootView.findViewById(R.id.cost_edit);
			costToPayEdit.setText(getItem().getCostToPayString(false));
			costToPayEdit.setTag(new ReceiptItemTag(getItem(), 5));
			costToPayEdit.addTextChangedListener(new ItemFieldWatcher(Objects.requireNonNull(activity), costToPayEdit, this));
			costToPayEdit.setOnFocusChangeListener((View.OnFocusChangeListener) getActivity());
			
			ImageView imageForReceipt = (ImageView)rootView.findViewById(R.id.receipt_item_image);
			ReceiptInfo.Item item = getItem();
			
			imageForReceipt.getWidth();
			// The image is decoded here on every view creation, and decoded again in onResume.
			Bitmap bitmap = decodeItemBitmap(item);
			imageForReceipt.setImageBitmap(bitmap);
			imageForReceipt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intentToOpenImageConfirmActivity = new Intent(getActivity(), ConfirmReceiptActivity.class);
					intentToOpenImageConfirmActivity.putExtra("com.brarorex.app.RECEIPT_UUID", receipt.receiptId);
					intentToOpenImageConfirmActivity.putExtra("com.brarorex.app.RECEIPT_ITEM_UUID", item.itemId);
					intentToOpenImageConfirmActivity.putExtra("com.brarorex.app.SHOW_RECEIPT_IMAGE", true);
					// CLEAR_TOP together with SINGLE_TOP returns to an existing
					// ConfirmReceiptActivity in the task instead of stacking a new one.
					intentToOpenImageConfirmActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getActivity().startActivity(intentToOpenImageConfirmActivity);
				}
			});
			
			Button deleteItemButton = (Button)rootView.findViewById(R.id.delete_item_button);
			// The activity's onDeleteItemClick reads the clicked view's tag as the item to remove.
			deleteItemButton.setTag(getItem());
			
			// Indicators are set from the loaded values before any listener has fired.
			updateValidity(rootView);
			
			((ImageButton)rootView.findViewById(R.id.first_edit_validity_icon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recalculates whichever quantity the column's current tag names, so after a
					// swap the same icon targets the other quantity.
					EditRecognizedItemActivity.recalculateFromField(firstColumnEdit, (ReceiptItemTag)firstColumnEdit.getTag());
					refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment.this);
				}
			});
			
			((ImageButton)rootView.findViewById(R.id.second_edit_validity_icon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditRecognizedItemActivity.recalculateFromField(secondColumnEdit, (ReceiptItemTag)secondColumnEdit.getTag());
					refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment.this);
				}
			});
			((ImageButton)rootView.findViewById(R.id.full_cost_validity_icon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditRecognizedItemActivity.recalculateFromField(fullCostEdit, (ReceiptItemTag)fullCostEdit.getTag());
					refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment.this);
				}
			});
			((ImageButton)rootView.findViewById(R.id.discount_validity_icon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditRecognizedItemActivity.recalculateFromField(discountEdit, (ReceiptItemTag)discountEdit.getTag());
					refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment.this);
				}
			});
			((ImageButton)rootView.findViewById(R.id.cost_validity_icon)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditRecognizedItemActivity.recalculateFromField(costToPayEdit, (ReceiptItemTag)costToPayEdit.getTag());
					refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment.this);
				}
			});
			return rootView;
		}

		/**
		 * Rechecks the indicators of the given page against its current view.
		 */
		public static void refreshRows(EditRecognizedItemActivity$EditRecognizedItemFragment fragment) {
			fragment.updateValidity(null);
		}
		/**
		 * Sets a state for each of five slots: 0 hides the icon, 1 marks a value that is missing
		 * but derivable, and -1 marks a value that disagrees with the others. Slot 0 belongs to
		 * price, 1 to amount, 2 to full cost, 3 to discount and 4 to cost to pay. The item field
		 * must already be resolved; without a view the method does nothing.
		 */
		private void updateValidity(View rootView) {
			if (rootView == null)
				rootView = getView();
			if (rootView == null)
				return;
			int validStates[] = new int[5];
			// Check consistency of all indicator values
			Float itemPrice 	= item.getPriceFloat(),
				  itemAmount	= item.getAmountFloat(),
				  itemFullCost	= item.getFullCostFloat(),
				  itemDiscount	= item.getDiscountFloat(),
				  itemCost		= item.getCostToPayFloat();
			
			// 1. Amount * price == full cost ([cost + discount])
			if (itemAmount != null && (itemFullCost != null || itemCost != null)) {
				// Checking consistency
				if (itemPrice == null) {
					// Amount and a cost are known but price is not, so price is derivable.
					validStates[0] = 1;
				}
				else {
					// Without a full cost, it is rebuilt as cost plus discount, with a missing
					// discount counting as 0. Example: price 2.50, amount 2 and full cost 5.00
					// give 5.00/2.50 - 2 = 0, under the 0.002 tolerance, so the slot stays 0; an
					// amount of 2.1 would give 0.1 and -1.
					float fullCost = itemFullCost != null ? 
							itemFullCost : (itemCost + (itemDiscount != null ? itemDiscount : 0));
	
					if (Math.abs(fullCost / itemPrice - itemAmount) >= 0.002f) 
						validStates[0] = -1;
				}
			}
			
			// 2. Amount * price --> full cost ([cost + discount])
			if (itemPrice != null && (itemFullCost != null || itemCost != null)) {
				// Checking consistency
				if (itemAmount == null) {
					// Price and a cost are known but amount is not, so amount is derivable.
					validStates[1] = 1;
				}
				else {
					float fullCost = itemFullCost != null ? 
							itemFullCost : (itemCost + (itemDiscount != null ? itemDiscount : 0));
	
					// The same tolerance test as for slot 0, here judging the amount field.
					if (Math.abs(fullCost / itemPrice - itemAmount) >= 0.002f) 
						validStates[1] = -1;
				}
			}
				
			// 3. Price and amount --> full cost
			if (itemPrice != null && itemAmount != null) {
				if (itemFullCost != null) {
					if (Math.abs(itemFullCost / itemPrice - itemAmount) >= 0.002f) 
						validStates[2] = -1;
				}
				else {
					// Price and amount are known without a full cost, so full cost is derivable.
					validStates[2] = 1;
				}
			}
			// 3a. full cost - discount --> cost
			
			if (validStates[2] == 0 && itemDiscount != null && itemCost != null) {
				if (itemFullCost == null) {
					validStates[2] = 1;
				}
				else {
					if (Math.abs(itemFullCost - itemDiscount - itemCost) >= 0.01f
							&& (itemPrice == null || itemAmount == null)) {
						validStates[2] = -1;
					}
				}
			}
			// 3b. Full cost --> cost - discount
			if (itemFullCost != null && itemCost != null) {
				// The discount slot is only ever 0 or -1. A missing discount counts as 0, so a
				// full cost that differs from the cost can flag the discount field even when it is
				// empty.
				if (Math.abs(itemFullCost - (itemDiscount != null ? itemDiscount : 0) - itemCost) >= 0.01f) {
					validStates[3] = -1;
				}
			}
			
			// 4. Full cost <--> cost - discount
			if (itemFullCost != null) {
				if (itemCost == null) {
					// Full cost is known without a cost to pay, so the cost is derivable.
					validStates[4] = 1;
				}
				else {
					if (Math.abs(itemFullCost - (itemDiscount != null ? itemDiscount : 0) - itemCost) >= 0.01f) {
						validStates[4] = -1;
					}
				}
			}
			// 4a. Cost --> price * amount
			if (validStates[4] == 0 && itemPrice != null && itemAmount != null) {
				if (itemCost == null) {
					validStates[4] = 1;
				}
				else {
					if (itemFullCost == null) {
						float calculatedFullCost = itemCost + (itemDiscount != null ? itemDiscount : 0);
						if (Math.abs(calculatedFullCost / itemPrice - itemAmount) >= 0.002f) {
							validStates[4] = -1;
						}
					}
				}
			}

			ImageButton firstValidityIcon 	= (ImageButton) rootView.findViewById(R.id.first_edit_validity_icon);
			ImageButton secondValidityIcon 	= (ImageButton) rootView.findViewById(R.id.second_edit_validity_icon);
			EditText firstColumn  = (EditText)rootView.findViewById(R.id.item_column1_edit);
			EditText secondColumn = (EditText)rootView.findViewById(R.id.item_column2_edit); 
			
			// Swap price and amount columns unless rotated
			if (!receipt.rotatedPriceAndAmount) {
				ImageButton tmpBtn = firstValidityIcon;
				firstValidityIcon = secondValidityIcon;
				secondValidityIcon = tmpBtn;

				EditText tmpEdit = firstColumn;
				firstColumn = secondColumn;
				secondColumn = tmpEdit;
			}
			
			setValidityIndicator(firstValidityIcon, firstColumn, validStates[1]);
			setValidityIndicator(secondValidityIcon, secondColumn, validStates[0]);
			setValidityIndicator((ImageButton)rootView.findViewById(R.id.full_cost_validity_icon), (EditText)rootView.findViewById(R.id.full_cost_edit), validStates[2]);
			setValidityIndicator((ImageButton)rootView.findViewById(R.id.discount_validity_icon), (EditText)rootView.findViewById(R.id.discount_edit), validStates[3]);
			setValidityIndicator((ImageButton)rootView.findViewById(R.id.cost_validity_icon), (EditText)rootView.findViewById(R.id.cost_edit), validStates[4]);
		}

		/**
		 * A hidden icon sets the left padding back to 4 px. A shown icon sets 64 px to leave room
		 * for it, with the same warning drawable tinted in the discrepancy colour for -1 and in
		 * the correct colour for 1.
		 */
		private static void setValidityIndicator(ImageButton btnFirstValidityIcon, EditText itemCostEdit, int validState) {
			if (validState == 0) {
				btnFirstValidityIcon.setVisibility(View.GONE);
				itemCostEdit.setPadding(4, itemCostEdit.getPaddingTop(), itemCostEdit.getPaddingRight(), itemCostEdit.getPaddingBottom());
			}
			else {
				itemCostEdit.setPadding(64, itemCostEdit.getPaddingTop(), itemCostEdit.getPaddingRight(), itemCostEdit.getPaddingBottom());
				btnFirstValidityIcon.setVisibility(View.VISIBLE);
				if (validState == -1) {
					btnFirstValidityIcon.setImageDrawable(ImageUtil.getTintedDrawable(R.drawable.ic_action_warning, R.color.colorDicrepancyWarning));
				}
				else {
					btnFirstValidityIcon.setImageDrawable(ImageUtil.getTintedDrawable(R.drawable.ic_action_warning, R.color.colorCorrect));
				}
			}
		}

		private static Bitmap decodeItemBitmap(final ReceiptInfo.Item item) {
			// Decodes through the application context held in BraroRexApp, passing 0 as the last
			// argument.
			Bitmap bitmap = LatticeImageRegionDecoder.decodeImageForReceiptItem(BraroRexApp.mContext, item, 0);
			return bitmap;
		}
		
		@Override
		public String toString() {
			// Adds the item's position in the receipt and its cost-to-pay text; getItem must not
			// be null at this point.
			return super.toString() + String.format(", item index in receipt = %d, value=%s",
					new Object[]{getReceipt().mItems.indexOf(getItem()), getItem().getCostToPayString(false)});
		}
		
		@Override
		public void onDestroyView() {
			((EditRecognizedItemActivity)getActivity()).firstColumnFields.remove(this.firstColumnEdit);
			((EditRecognizedItemActivity)getActivity()).secondColumnFields.remove(this.secondColumnEdit);
			// The fields are unregistered first, so a later swap does not retag the views of a
			// destroyed page.
			super.onDestroyView();
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a selected category refreshes the icon. The category is re-read from the item,
			// which the picker was given by id.
			if (resultCode == ComConst.RESULT_CATEGORY_SELECTED) {
				Category category = Category.getCategory(((ReceiptInfo.Item)categoryBtn.getTag()).categoryName);
				categoryBtn.setImageBitmap(category != null ? category.getIconBitmap() : Category.imageNoCategory);
			}
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Detaches the decoded bitmap from the image view before state is saved; onResume
			// decodes a new one.
			if (getView() != null) {
				ImageView ivReceiptImageForItem = (ImageView)getView().findViewById(R.id.receipt_item_image);
				if (ivReceiptImageForItem.getDrawable() instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)ivReceiptImageForItem.getDrawable()).getBitmap();
					ivReceiptImageForItem.setImageBitmap(null);
				}
			}
			super.onSaveInstanceState(outState);
		}
		
		@Override
		public void onResume()
		{
			super.onResume();
			// getView is not null here because onCreateView always returns a view. An unresolved
			// item leaves the image untouched.
			ImageView imageForReceipt = (ImageView)getView().findViewById(R.id.receipt_item_image);
			ReceiptInfo.Item item = getItem();
			if (item == null)
				return;
			
			imageForReceipt.getWidth();
			Bitmap bitmap = decodeItemBitmap(item);
			imageForReceipt.setImageBitmap(bitmap);
		}
	}

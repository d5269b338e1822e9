/*
 * Adapts one receipt held by the owning fragment into a single ListView. Row 0 is an editable
 * header for date, seller, address, totals, currency and category, rows 1 to n show the receipt's
 * n items, and row n+1 holds an add-item button. getView binds fields from the receipt on every
 * call, and the nested listeners and text watchers write user edits straight back into that same
 * receipt object. The fragment's isEditingTotal and isRefreshing flags are shared with
 * TotalToPayWatcher so that setText calls made by code and list redraws do not feed back into
 * setTotalToPay. Category pickers and item editors are started for a result through the hosting
 * activity.
 */
package com.brarorex.app;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.Category;
import com.brarorex.math.Currency;
import com.brarorex.math.RecognitionContentManager;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.Seller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReceiptEditCommonFragment$ItemsListAdapterForReceipt extends ArrayAdapter<String> {

  /**
   * Source of the receipt for every row; the adapter's own ArrayAdapter storage is not filled
   * here, so getCount and getView read the receipt instead.
   */
  final ReceiptEditCommonFragment fragment;

  public ReceiptEditCommonFragment$ItemsListAdapterForReceipt(ReceiptEditCommonFragment fragment) {
    // Resource id 0 is passed because getView inflates its own layouts rather than relying on
    // ArrayAdapter's default view creation.
    super(fragment.getActivity(), 0);
    this.fragment = fragment;
  }

  @Override
  public int getViewTypeCount() {
    // Three recycled view pools (header, item row, add button), so the ListView passes back a
    // convertView only to positions of the same kind.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    // Example with 3 items: position 0 gives 0, positions 1 to 3 give 1, and position 4 gives 2.
    if (position == 0) {
      return 0; // receipt header
    } else if (position == this.fragment.getReceipt().mItems.size() + 1) {
      return 2; // button below last item
    } else {
      return 1; // common item
    }
  }

  @Override
  public int getCount() {
    // number of items plus header plus button below the items list
    return this.fragment.getReceipt().mItems.size() + 2;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Watchers are attached only when the row is inflated here, since a recycled view already
    // carries the watcher added at its inflation and a second one would run twice per change.
    boolean newViewCreated = false;
    if (convertView == null) {
      newViewCreated = true;
      LayoutInflater inflater =
          (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The layout choice must match getItemViewType for the same position, because that type
      // decides which recycled view comes back as convertView later.
      if (position == 0) {
        convertView = inflater.inflate(R.layout.item_receipt_properties, null);
      } else if (position == this.fragment.getReceipt().mItems.size() + 1) {
        convertView = inflater.inflate(R.layout.item_receipt_button, null);
      } else {
        convertView = inflater.inflate(R.layout.item_receipt_content, null);
      }
    }
    if (position == 0) {
      ImageButton categoryButton = (ImageButton) convertView.findViewById(R.id.imageViewCategoryReceipt);
      String categoryName = this.fragment.getReceipt().getCategoryName();
      Category category = Category.getCategory(categoryName);
      // A name with no matching Category falls back to Category.getIconMulti, which receives the
      // raw name.
      categoryButton.setImageBitmap(category != null ? category.getIconBitmap() : Category.getIconMulti(categoryName));
      categoryButton.setOnClickListener(new ReceiptCategoryClickListener(this));

      TextView dateView = (TextView) convertView.findViewById(R.id.textViewDate);
      // A new formatter is made on each bind and handed to DateClickListener, so the picker writes
      // the date back in the same pattern.
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, EEE");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      dateView.setText(sdf.format(this.fragment.getReceipt().getDate()));
      // The date shows in the fixed highlight color only while it is neither auto- nor
      // hand-confirmed and the receipt has no saved row id; otherwise it is dark grey.
      if (this.fragment.getReceipt().dateConfidence != RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_AUTO_CONFIRMED
          && this.fragment.getReceipt().dateConfidence != RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_HAND_CONFIRMED
          && this.fragment.getReceipt().savedRowId == null) {
        dateView.setTextColor(-65536);
      } else {
        dateView.setTextColor(this.fragment.getResources().getColor(R.color.dark_grey));
      }

      dateView.setOnClickListener(new DateClickListener(this, dateView, sdf));

      AutoCompleteTextView editViewSeller = (AutoCompleteTextView) convertView.findViewById(R.id.editTextSeller);
      editViewSeller.setText(this.fragment.getReceipt().mSeller);
      if (newViewCreated) {
        editViewSeller.addTextChangedListener(new SellerWatcher(this));
      }

      // A fresh autocomplete adapter is set on every bind, not only on inflation.
      editViewSeller.setAdapter(Seller.createAutoCompleteAdapter(this.fragment.getActivity()));

      EditText editViewAddress = (EditText) convertView.findViewById(R.id.editTextSellerAddress);
      editViewAddress.setText(this.fragment.getReceipt().mAddress);
      if (newViewCreated) {
        editViewAddress.addTextChangedListener(new AddressWatcher(this));
      }

      EditText editViewTotal = (EditText) convertView.findViewById(R.id.editTextTotal);
      // On a recycled view this setText fires FullTotalWatcher, so setFullTotal re-parses the
      // string just produced by getFullTotalString.
      editViewTotal.setText(this.fragment.getReceipt().getFullTotalString());
      if (newViewCreated) {
        editViewTotal.addTextChangedListener(new FullTotalWatcher(this));
      }

      EditText editViewDiscount = (EditText) convertView.findViewById(R.id.editTextDiscount);
      editViewDiscount.setText(this.fragment.getReceipt().getTotalDiscountString(false));
      if (newViewCreated) {
        editViewDiscount.addTextChangedListener(new DiscountWatcher(this));
      }

      EditText editViewTotalToPay = (EditText) convertView.findViewById(R.id.editTextTotalToPay);
      // Raising the flag makes TotalToPayWatcher skip the change caused by this setText. The
      // finally block resets it even if formatting throws.
      this.fragment.isEditingTotal = true;
      try {
        editViewTotalToPay.setText(this.fragment.getReceipt().getTotalToPayString(false));
        
      } finally {
        this.fragment.isEditingTotal = false;
      }

      if (newViewCreated) {
        editViewTotalToPay.addTextChangedListener(new TotalToPayWatcher(this));
      }

      Spinner spinner = (Spinner) convertView.findViewById(R.id.spinnerCurrency);
      // A new currency adapter is built and filled on each bind, so entries are rebuilt rather
      // than accumulated.
      final ArrayAdapter<String> currencyAdapter =
          new CurrencyListAdapter(this, this.fragment.getActivity());
      currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // The code3 strings become the spinner entries, and they are also the values
      // CurrencySelectedListener writes back to the receipt.
      for (Currency cur : (List<Currency>) Currency.getCurrencies(true)) {
        currencyAdapter.add(cur.code3);
      }
      
      // Adding current currency if it's not found in the list (will be added only once)
      Currency cur = Currency.getCurrency(this.fragment.getReceipt().mCurrencyCode3, true);
      if (!Currency.getCurrencies(true).contains(cur)) {
      	currencyAdapter.add(cur.code3);
      }
      
      spinner.setAdapter(currencyAdapter);
      // getPosition finds the receipt's code among the entries; when the extra entry was appended
      // above, it is the last position.
      spinner.setSelection(currencyAdapter.getPosition(cur.code3));
      spinner.setOnItemSelectedListener(new CurrencySelectedListener(this,
          currencyAdapter));

      // The popup menu button shows only when the receipt has no lattices; INVISIBLE rather than
      // GONE keeps its space in the header layout.
      boolean isTouchImageVisible = this.fragment.getReceipt().lattices == null || this.fragment.getReceipt().lattices.isEmpty();
      ImageButton buttonMenu = (ImageButton) convertView.findViewById(R.id.imageViewZoomIn);
      buttonMenu.setVisibility(isTouchImageVisible ? View.VISIBLE : View.INVISIBLE);      
      buttonMenu.setImageDrawable(ImageUtil.getTintedDrawable(R.drawable.popup_menu_icon, R.color.privacy_option_color));
      buttonMenu.setOnClickListener(new HeaderMenuClickListener(this));

    } else if (position == this.fragment.getReceipt().mItems.size() + 1) {
      Button button = (Button) convertView.findViewById(R.id.buttonAddItem);
      // setOnClickListener replaces any earlier listener, so a recycled button does not collect
      // extra ones.
      button.setOnClickListener(new AddItemClickListener(this));
    } else {
      // Row position p maps to item index p - 1 because row 0 is the header.
      final ReceiptInfo.Item item = this.fragment.getReceipt().mItems.get(position - 1);
      TextView textViewItemName = (TextView) convertView.findViewById(R.id.textViewItemName);
      textViewItemName.setText(item.mItemName);

      TextView textViewItemCost = (TextView) convertView.findViewById(R.id.textViewItemCost);
      String costToPayItem = item.getCostToPayString(true);
      // An empty cost string is shown as is, so the row never displays a lone "=".
      textViewItemCost.setText(costToPayItem.isEmpty() ? costToPayItem : "= " + costToPayItem);
      // The cost takes the highlight color when the item reports its sum as suspicious against the
      // whole receipt.
      textViewItemCost.setTextColor(item.isSumSuspicious(this.fragment.receipt) ? -65536 : this.fragment.getResources()
          .getColor(R.color.dark_grey));

      String itemDescription = null;
      // The first case needs price, amount, discount and a non-zero full cost; the zero check
      // keeps the percentage division finite. Example: discount 150 and full cost 1000 give 150 /
      // 1000 * 100 = 15.0%.
      if (item.mItemPriceD1000 != null && item.mItemAmountD1000 != null && item.mItemDiscountD100 != null
          && item.mItemFullCostD100 != null && item.mItemFullCostD100.longValue() != 0) {
        itemDescription =
            String.format("%s (цена) x %s (к-во) = %s - %s (скидка %.1f%%)", item.getPriceString(true),
                item.getAmountString(true), item.getFullCostString(true), item.getDiscountString(true),
                (float) item.mItemDiscountD100.longValue() / item.mItemFullCostD100.longValue() * 100.0f);
      } else if (item.mItemPriceD1000 != null && item.mItemAmountD1000 != null) {
        itemDescription =
            String.format("%s (цена) x %s (к-во)", item.getPriceString(true), item.getAmountString(true));
      } else if (item.mItemDiscountD100 != null && item.mItemFullCostD100 != null &&
          item.mItemFullCostD100.longValue() != 0) {
        itemDescription =
            String.format("%s - %s (скидка %.1f%%)", item.getFullCostString(true), item.getDiscountString(true),
                (float) item.mItemDiscountD100.longValue() / item.mItemFullCostD100.longValue() * 100.0f);
      }

      TextView textViewItemPriceAmount = (TextView) convertView.findViewById(R.id.textViewItemPriceAmountValues);
      // When none of the three cases apply, the line is set to GONE so it takes no row height.
      if (itemDescription != null) {
        textViewItemPriceAmount.setText(itemDescription);
        textViewItemPriceAmount.setVisibility(View.VISIBLE);
      } else {
        textViewItemPriceAmount.setVisibility(View.GONE);
      }

      ImageButton imageButtonCategory = (ImageButton) convertView.findViewById(R.id.imageViewCategoryItem);
      Category category = Category.getCategory(item.categoryName);
      // Unlike the header, a missing category shows the fixed no-category image instead of a
      // name-based icon.
      imageButtonCategory.setImageBitmap(category != null ? category.getIconBitmap() : Category.imageNoCategory);
      // The item is stored as the button's tag as well; the click listener gets it through its
      // constructor.
      imageButtonCategory.setTag(item);
      imageButtonCategory.setOnClickListener(new ItemCategoryClickListener(this, item));

      // A row counts as empty only when all six fields are null; it then shows the not-recognized
      // label in place of the cost.
      boolean itemIsEmpty =
          item.mItemName == null && item.mItemCostD100 == null && item.mItemPriceD1000 == null
              && item.mItemAmountD1000 == null && item.mItemDiscountD100 == null && item.mItemFullCostD100 == null;

      convertView.findViewById(R.id.textViewItemNotRecognized).setVisibility(itemIsEmpty ? View.VISIBLE : View.GONE);
      textViewItemCost.setVisibility(itemIsEmpty ? View.GONE : View.VISIBLE);

      ImageView imageViewLine = (ImageView) convertView.findViewById(R.id.imageViewLine);
      // The divider is hidden for the last item, so no line is drawn between it and the add
      // button.
      imageViewLine
          .setVisibility(this.fragment.getReceipt().mItems.indexOf(item) == this.fragment.getReceipt().mItems.size() - 1
              ? View.GONE : View.VISIBLE);
    }
    return convertView;
  }

  /**
   * Header category button. It sends only the receipt id and uses the same request code as the
   * per-item button.
   */
  static final class ReceiptCategoryClickListener implements View.OnClickListener {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    ReceiptCategoryClickListener(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
      Intent intent = new Intent(adapter.fragment.getActivity(), CategorySelectorActivity.class);
      intent.putExtra("com.brarorex.app.RECEIPT_UUID", adapter.fragment.getReceipt().receiptId);
      // Started from the activity, so the selected category comes back through the activity's
      // result handling.
      adapter.fragment.getActivity().startActivityForResult(intent, ComConst.REQUEST_SELECT_CATEGORY);
    }
  }

  static final class HeaderMenuClickListener implements View.OnClickListener {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    HeaderMenuClickListener(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
      // The menu is anchored to the tapped button and built anew on each tap.
      PopupMenu popup = new PopupMenu(this.adapter.fragment.getActivity(), view);
      popup.inflate(R.menu.popup_card);
      popup.setOnMenuItemClickListener(new HeaderMenuItemClickListener(this));
      popup.show();
    }
  }

  static final class HeaderMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final HeaderMenuClickListener owner;

    HeaderMenuItemClickListener(HeaderMenuClickListener owner) {
      this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
      // Rotate and share-discount change the receipt and then notify its listeners so the fragment
      // redraws; edit-items is passed to the hosting activity's options handler, and any other id
      // returns false as unhandled.
      int id = menuItem.getItemId();
      if (id == R.id.menuRotatePriceAmountRecognition) {
        this.owner.adapter.fragment.getReceipt().rotatePriceAndAmount();
        this.owner.adapter.fragment.getReceipt().notifyValuesChanged();
        return true;
      } else if (id == R.id.menuShareDiscount) {
        RecognitionContentManager.shareDiscountToPositions(this.owner.adapter.fragment.getReceipt());
        this.owner.adapter.fragment.getReceipt().notifyValuesChanged();
        return true;
      } else if (id == R.id.menuEditItems) {
        return this.owner.adapter.fragment.getActivity().onOptionsItemSelected(menuItem);
      } else {
        return false;
      }
    }
  }

  static final class ItemCategoryClickListener implements View.OnClickListener {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;
    private final ReceiptInfo.Item item;

    ItemCategoryClickListener(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, ReceiptInfo.Item item) {
      this.adapter = adapter;
      this.item = item;
    }

    @Override
    public final void onClick(View view) {
      Intent intent = new Intent(this.adapter.fragment.getActivity(), CategorySelectorActivity.class);
      intent.putExtra("com.brarorex.app.RECEIPT_UUID", this.adapter.fragment.getReceipt().receiptId);
      intent.putExtra("com.brarorex.app.RECEIPT_ITEM_UUID", this.item.itemId);
      // Same request code as the header button; only the item id extra differs.
      this.adapter.fragment.getActivity().startActivityForResult(intent, ComConst.REQUEST_SELECT_CATEGORY);
    }
  }

  static final class AddItemClickListener implements View.OnClickListener {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    AddItemClickListener(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
      // Appends an item and redraws through this adapter directly, without notifying the receipt's
      // change listeners; the new row appears just above the add button because getCount grows by
      // one.
      this.adapter.fragment.getReceipt().mItems.add(new ReceiptInfo.Item());
      this.adapter.notifyDataSetChanged();
    }
  }

  static final class DateClickListener implements View.OnClickListener {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;
    private final TextView dateView;
    private final SimpleDateFormat dateFormat;

    DateClickListener(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, TextView dateView, SimpleDateFormat dateFormat) {
      this.adapter = adapter;
      this.dateView = dateView;
      this.dateFormat = dateFormat;
    }

    @Override
    public final void onClick(View v) {
      // The calendar is in UTC to match how the header formats the date. MONTH is zero-based.
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      now.setTime(this.adapter.fragment.getReceipt().getDate());
      // The dialog is shown through the fragment's manager under the tag "selectDate".
      DatePickerDialog.newInstance(new DateSetListener(this, this.dateView, this.dateFormat), now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show(this.adapter.fragment.getFragmentManager(), "selectDate");
    }
  }

  static final class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final DateClickListener owner;
    private final TextView dateView;
    private final SimpleDateFormat dateFormat;

    DateSetListener(DateClickListener owner, TextView dateView, SimpleDateFormat dateFormat) {
      this.owner = owner;
      this.dateView = dateView;
      this.dateFormat = dateFormat;
    }

    @Override
    public final void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
      // Util builds the date from the picked year, zero-based month and day; nothing changes when
      // it equals the current receipt date.
      Date pickedDate = Util.getCurLocalTZIndependentDate(year, monthOfYear, dayOfMonth);
      if (!pickedDate.equals(this.owner.adapter.fragment.getReceipt().getDate())) {
        this.owner.adapter.fragment.getReceipt().setDate(pickedDate);
        // Marking the date hand-confirmed and resetting the color clears the highlight set in
        // getView without a full list redraw.
        this.owner.adapter.fragment.getReceipt().dateConfidence = RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_HAND_CONFIRMED;
        this.dateView.setTextColor(this.owner.adapter.fragment.getResources().getColor(R.color.dark_grey));
        // UTC is set again so the shown day matches what getView would format on the next bind.
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.dateView.setText(this.dateFormat.format(this.owner.adapter.fragment.getReceipt().getDate()));
      }
    }
  }

  static final class SellerWatcher extends SimpleTextWatcher {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    SellerWatcher(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      super();
      this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
      // Each change, including the setText done when a recycled header is rebound, stores the
      // field's full text in mSeller.
      this.adapter.fragment.getReceipt().mSeller = s.toString();
    }
  }

  static final class AddressWatcher extends SimpleTextWatcher {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    AddressWatcher(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      super();
      this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
      this.adapter.fragment.getReceipt().mAddress = s.toString();
    }
  }

  static final class FullTotalWatcher extends SimpleTextWatcher {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    FullTotalWatcher(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      super();
      this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    try {	  
      // Errors from setFullTotal are shown as a short toast with the exception message and the
      // typed text stays; no change notification is sent, so the other fields keep their current
      // text.
      this.adapter.fragment.getReceipt().setFullTotal(s.toString());
    } catch (Exception e) {
      Toast.makeText(this.adapter.fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    }
  }

  static final class DiscountWatcher extends SimpleTextWatcher {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    DiscountWatcher(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      super();
      this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    try {	  
      // Handled like FullTotalWatcher: an error becomes a toast and no redraw is triggered.
      this.adapter.fragment.getReceipt().setTotalDiscount(s.toString());
    } catch (Exception e) {
      Toast.makeText(this.adapter.fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    }
  }

  static final class TotalToPayWatcher extends SimpleTextWatcher {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    TotalToPayWatcher(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter) {
      super();
      this.adapter = adapter;
    }

    @Override
    public final void afterTextChanged(Editable s) {
      // Skipped while the fragment is redrawing or a total-to-pay update is already running, which
      // covers the header's own setText. The flag is raised before notifyValuesChanged so the
      // fragment's onValuesChanged skips its redraw and the field being typed is not reset;
      // finally clears it on success or error.
      if (!this.adapter.fragment.isRefreshing && !this.adapter.fragment.isEditingTotal) {
        try {
          this.adapter.fragment.isEditingTotal = true;
          this.adapter.fragment.getReceipt().setTotalToPay(s.toString());
          this.adapter.fragment.getReceipt().notifyValuesChanged();
        }
        catch (Exception e) {
      	Toast.makeText(this.adapter.fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        finally {
          this.adapter.fragment.isEditingTotal = false;
        }
      }
    }
  }

  static final class CurrencyListAdapter extends ArrayAdapter<String> {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;

    CurrencyListAdapter(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, Context context) {
      // The platform simple spinner item layout is used for the closed spinner; the drop-down
      // layout is set separately in getView.
      super(context, android.R.layout.simple_spinner_item);
      this.adapter = adapter;
    }
  }

  static final class CurrencySelectedListener implements AdapterView.OnItemSelectedListener {
    final ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter;
    private final ArrayAdapter currencyAdapter;

    CurrencySelectedListener(ReceiptEditCommonFragment$ItemsListAdapterForReceipt adapter, ArrayAdapter currencyAdapter) {
      this.adapter = adapter;
      this.currencyAdapter = currencyAdapter;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      // Entries are code3 strings, so the chosen entry is cast back to String and stored as the
      // receipt's currency code.
      this.adapter.fragment.getReceipt().mCurrencyCode3 = (String)this.currencyAdapter.getItem(position);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {}
  }
}

package com.brarorex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarorex.graphics.ImageUtil;
import com.brarorex.math.Category;
import com.brarorex.math.Currency;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.Seller;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Rows: the header at 0, items at 1..size, and the add button at size + 1. For example, 3 items
 * give 5 rows with the button at 4.
 */
public class ReceiptEditCommonFragment$ItemsListAdapterForReceipt extends ArrayAdapter<String> {

  final ReceiptEditCommonFragment fragment;

  public ReceiptEditCommonFragment$ItemsListAdapterForReceipt(ReceiptEditCommonFragment fragment) {
    // Resource 0 and an empty backing list: getView inflates its own layouts and getCount is
    // derived from the receipt.
    super(fragment.getActivity(), 0);
    this.fragment = fragment;
  }

  @Override
  public int getViewTypeCount() {
    // Must cover every value getItemViewType returns (0 to 2), so ListView only recycles a view
    // into a row of the same type.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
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
    boolean newViewCreated = false;
    // A recycled view always matches this row's type, so the layout is only chosen when inflating.
    if (convertView == null) {
      newViewCreated = true;
      LayoutInflater inflater =
          (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
      categoryButton.setImageBitmap(category != null ? category.getIconBitmap() : Category.getIconMulti(categoryName));
      // Click listeners are replaced on each bind because a recycled view may have served another
      // row. Text watchers are added only on new views, because they would pile up otherwise.
      categoryButton.setOnClickListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$1(this));

      TextView dateView = (TextView) convertView.findViewById(R.id.textViewDate);
      // This format is also handed to the date click listener, which formats the picked date with
      // it.
      SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, EEE");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      dateView.setText(sdf.format(this.fragment.getReceipt().getDate()));
      // The date gets the -65536 colour while it is neither auto- nor hand-confirmed and the
      // receipt has no saved row id.
      if (this.fragment.getReceipt().dateConfidence != RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_AUTO_CONFIRMED
          && this.fragment.getReceipt().dateConfidence != RecognizedFeature.ElementRecognitionConfidence.RECOGNIZED_HAND_CONFIRMED
          && this.fragment.getReceipt().savedRowId == null) {
        dateView.setTextColor(-65536);
      } else {
        dateView.setTextColor(this.fragment.getResources().getColor(R.color.dark_grey));
      }

      dateView.setOnClickListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$5(this, dateView, sdf));

      AutoCompleteTextView editViewSeller = (AutoCompleteTextView) convertView.findViewById(R.id.editTextSeller);
      // On a recycled view this setText fires the watcher already attached, which stores the same
      // value back.
      editViewSeller.setText(this.fragment.getReceipt().mSeller);
      if (newViewCreated) {
        editViewSeller.addTextChangedListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$6(this));
      }

      editViewSeller.setAdapter(Seller.createAutoCompleteAdapter(this.fragment.getActivity()));

      EditText editViewAddress = (EditText) convertView.findViewById(R.id.editTextSellerAddress);
      editViewAddress.setText(this.fragment.getReceipt().mAddress);
      if (newViewCreated) {
        editViewAddress.addTextChangedListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$7(this));
      }

      EditText editViewTotal = (EditText) convertView.findViewById(R.id.editTextTotal);
      editViewTotal.setText(this.fragment.getReceipt().getFullTotalString());
      if (newViewCreated) {
        editViewTotal.addTextChangedListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$8(this));
      }

      EditText editViewDiscount = (EditText) convertView.findViewById(R.id.editTextDiscount);
      editViewDiscount.setText(this.fragment.getReceipt().getTotalDiscountString(false));
      if (newViewCreated) {
        editViewDiscount.addTextChangedListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$9(this));
      }

      EditText editViewTotalToPay = (EditText) convertView.findViewById(R.id.editTextTotalToPay);
      // Raising the flag makes watcher 10 skip the change caused by this setText. The finally
      // block resets it even if formatting throws.
      this.fragment.isEditingTotal = true;
      try {
        editViewTotalToPay.setText(this.fragment.getReceipt().getTotalToPayString(false));
        
      } finally {
        this.fragment.isEditingTotal = false;
      }

      if (newViewCreated) {
        editViewTotalToPay.addTextChangedListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$10(this));
      }

      Spinner spinner = (Spinner) convertView.findViewById(R.id.spinnerCurrency);
      final ArrayAdapter<String> currencyAdapter =
          new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$11(this, this.fragment.getActivity());
      currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // The currency list is rebuilt on each header bind.
      for (Currency cur : (List<Currency>) Currency.getCurrencies(true)) {
        currencyAdapter.add(cur.code3);
      }
      
      // Adding current currency if it's not found in the list (will be added only once)
      Currency cur = Currency.getCurrency(this.fragment.getReceipt().mCurrencyCode3, true);
      if (!Currency.getCurrencies(true).contains(cur)) {
      	currencyAdapter.add(cur.code3);
      }
      
      spinner.setAdapter(currencyAdapter);
      // getPosition finds the code only because the step above adds a missing code.
      spinner.setSelection(currencyAdapter.getPosition(cur.code3));
      spinner.setOnItemSelectedListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$12(this,
          currencyAdapter));

      // The menu button is shown only when lattices is null or empty.
      boolean isTouchImageVisible = this.fragment.getReceipt().lattices == null || this.fragment.getReceipt().lattices.isEmpty();
      ImageButton buttonMenu = (ImageButton) convertView.findViewById(R.id.imageViewZoomIn);
      buttonMenu.setVisibility(isTouchImageVisible ? View.VISIBLE : View.INVISIBLE);      
      buttonMenu.setImageDrawable(ImageUtil.getTintedDrawable(R.drawable.popup_menu_icon, R.color.privacy_option_color));
      buttonMenu.setOnClickListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$2(this));

    } else if (position == this.fragment.getReceipt().mItems.size() + 1) {
      Button button = (Button) convertView.findViewById(R.id.buttonAddItem);
      button.setOnClickListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$4(this));
    } else {
      // Row position p shows mItems[p - 1].
      final ReceiptInfo.Item item = (ReceiptInfo.Item) this.fragment.getReceipt().mItems.get(position - 1);
      TextView textViewItemName = (TextView) convertView.findViewById(R.id.textViewItemName);
      textViewItemName.setText(item.mItemName);

      TextView textViewItemCost = (TextView) convertView.findViewById(R.id.textViewItemCost);
      String costToPayItem = item.getCostToPayString(true);
      // An empty cost is shown as is; any other cost is prefixed with "= ".
      textViewItemCost.setText(costToPayItem.isEmpty() ? costToPayItem : "= " + costToPayItem);
      textViewItemCost.setTextColor(item.isSumSuspicious(this.fragment.receipt) ? -65536 : this.fragment.getResources()
          .getColor(R.color.dark_grey));

      String itemDescription = null;
      // The percentage needs a non-zero full cost so it never divides by zero. For example, a
      // discount of 150 on a full cost of 1000 shows 15.0%.
      if (item.mItemPriceD1000 != null && item.mItemAmountD1000 != null && item.mItemDiscountD100 != null
          && item.mItemFullCostD100 != null && item.mItemFullCostD100.longValue() != 0) {
        // Full line: price x amount = full cost - discount (percent). If only price and amount are
        // set, or only discount and full cost, a shorter line is used. If none of these apply, the
        // line is hidden.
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
      if (itemDescription != null) {
        textViewItemPriceAmount.setText(itemDescription);
        textViewItemPriceAmount.setVisibility(View.VISIBLE);
      } else {
        textViewItemPriceAmount.setVisibility(View.GONE);
      }

      ImageButton imageButtonCategory = (ImageButton) convertView.findViewById(R.id.imageViewCategoryItem);
      Category category = Category.getCategory(item.categoryName);
      imageButtonCategory.setImageBitmap(category != null ? category.getIconBitmap() : Category.imageNoCategory);
      imageButtonCategory.setTag(item);
      imageButtonCategory.setOnClickListener(new ReceiptEditCommonFragment$ItemsListAdapterForReceipt$3(this, item));

      // An item with every field null shows the not-recognized label in place of its cost.
      boolean itemIsEmpty =
          item.mItemName == null && item.mItemCostD100 == null && item.mItemPriceD1000 == null
              && item.mItemAmountD1000 == null && item.mItemDiscountD100 == null && item.mItemFullCostD100 == null;

      convertView.findViewById(R.id.textViewItemNotRecognized).setVisibility(itemIsEmpty ? View.VISIBLE : View.GONE);
      textViewItemCost.setVisibility(itemIsEmpty ? View.GONE : View.VISIBLE);

      ImageView imageViewLine = (ImageView) convertView.findViewById(R.id.imageViewLine);
      // The separator is hidden under the last item. indexOf returns the first equal entry in the
      // list.
      imageViewLine
          .setVisibility(this.fragment.getReceipt().mItems.indexOf(item) == this.fragment.getReceipt().mItems.size() - 1
              ? View.GONE : View.VISIBLE);
    }
    return convertView;
  }
}

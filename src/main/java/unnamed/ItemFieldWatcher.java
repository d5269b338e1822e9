/*
 * Applies text typed into one receipt item field to the item that field belongs to. The field's
 * ReceiptItemTag names the item and, through its type code, which value to set. For numeric
 * fields, the item's formatted value is then written back as the linked element's display string.
 * After each edit the fragment's rows are refreshed, and the activity is refreshed even while text
 * is being set programmatically.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.brarorex.app.EditRecognizedItemActivity;
import com.brarorex.app.EditRecognizedItemActivity$EditRecognizedItemFragment;

public final class ItemFieldWatcher
        implements TextWatcher
{

    public ItemFieldWatcher(
            EditRecognizedItemActivity activity,
            EditText editText,
            EditRecognizedItemActivity$EditRecognizedItemFragment fragment)
    {
        this.activity = activity;
        this.editText = editText;
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence charseq, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charseq, int i, int j, int k)
    {
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        // While the activity is setting text itself, values are not written back, but the activity
        // still refreshes below.
        if(!EditRecognizedItemActivity.isUpdatingText())
        {
            ReceiptItemTag tag = (ReceiptItemTag)editText.getTag();
            try
            {
                // Type codes are 1 price, 2 amount, 3 full cost, 4 discount, 5 cost to pay and 6
                // name; any other code changes nothing but still refreshes the rows.
                switch(tag.type)
                {
                case 1:
                    tag.item.setPrice(editable.toString());
                    // Each numeric case updates the linked element only when it exists, storing
                    // the item's own formatting of the new value rather than the raw text.
                    if(tag.item.getElementPrice() != null)
                        tag.item.getElementPrice().strValue = tag.item.getPriceString(false);
                    break;

                case 2:
                    tag.item.setAmount(editable.toString());
                    if(tag.item.getElementAmount() != null)
                        tag.item.getElementAmount().strValue = tag.item.getAmountString(false);
                    break;

                case 3:
                    tag.item.setFullCost(editable.toString());
                    if(tag.item.getElementFullCost() != null)
                        tag.item.getElementFullCost().strValue = tag.item.getFullCostString(false);
                    break;

                case 4:
                    tag.item.setDiscount(editable.toString());
                    if(tag.item.getElementDiscount() != null)
                        tag.item.getElementDiscount().strValue = tag.item.getDiscountString(false);
                    break;

                case 5:
                    tag.item.setCostToPay(editable.toString());
                    if(tag.item.getElementCost() != null)
                        tag.item.getElementCost().strValue = tag.item.getCostToPayString(false);
                    break;

                case 6:
                    tag.item.mItemName = editable.toString();
                    editable.toString();
                    break;

                default:
                    break;
                }
                // If a setter throws, the exception is dropped and this row refresh is skipped for
                // that edit.
                EditRecognizedItemActivity$EditRecognizedItemFragment.refreshRows(fragment);
            }
            catch(Exception e) { }
        }
        EditRecognizedItemActivity.refreshActivity(activity);
    }

    private EditText editText;
    private EditRecognizedItemActivity$EditRecognizedItemFragment fragment;
    final EditRecognizedItemActivity activity;
}

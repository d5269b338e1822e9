/*
 * Pairs a receipt item with the field type code that ItemFieldWatcher switches on.
 */
package unnamed;

import com.brarorex.app.ReceiptInfo;

public class ReceiptItemTag
{
    public ReceiptItemTag(ReceiptInfo.Item item, int type) {
        this.item = item;
        this.type = type;
    }
    public ReceiptInfo.Item item;
    public int type;
}

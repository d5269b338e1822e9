/*
 * Condenses a recognition result into serializable counters and flags that are sent to the
 * receiver in a bundle. Given a ReceiptInfo, it counts all items, items with both price and
 * amount, items with a discount and items with a category, notes whether totals matched, and
 * records whether any seller or date feature was found. A null ReceiptInfo leaves every count at
 * zero and sets brokenRecognition.
 */
package com.brarorex.math;

import com.brarorex.app.ReceiptInfo;
import com.brarorex.app.ReceiptInfo.Item;

import java.io.Serializable;
import java.util.Iterator;

public class RecognitionContentManager$RecognitionQualityInfo implements Serializable {
    public boolean brokenRecognition = false;
    public int positionsNumber;
    public int positionsWithPriceAndAmountNumber;
    public int positionsWithDiscountNumber;
    public boolean totalsMatched;
    public boolean sellerFound;
    public boolean dateFound;
    public int detectedCategoriesNumber;

    public RecognitionContentManager$RecognitionQualityInfo(ReceiptInfo receiptInfo) {
        if (receiptInfo != null) {
            this.positionsNumber = receiptInfo.mItems.size();
            this.totalsMatched = receiptInfo.isItogEqualsSum();
            // Repeated seller or date features change nothing once the flag is set.
            Iterator it = receiptInfo.features.iterator();
            while (it.hasNext()) {
                RecognizedFeature recognizedFeature = (RecognizedFeature) it.next();
                if (recognizedFeature instanceof RecognizedSeller) {
                    this.sellerFound = true;
                }
                if (recognizedFeature instanceof RecognizedDate) {
                    this.dateFound = true;
                }
            }
            Iterator it2 = receiptInfo.mItems.iterator();
            while (it2.hasNext()) {
                ReceiptInfo.Item item = (ReceiptInfo.Item) it2.next();
                // An item counts here only when both price and amount are present; one of them
                // alone is not enough.
                if (!(item.mItemPriceD1000 == null || item.mItemAmountD1000 == null)) {
                    this.positionsWithPriceAndAmountNumber++;
                }
                if (item.mItemDiscountD100 != null) {
                    this.positionsWithDiscountNumber++;
                }
                if (item.categoryName != null) {
                    this.detectedCategoriesNumber++;
                }
            }
            return;
        }
        // Reached only for a null ReceiptInfo, because the non-null path returns early.
        this.brokenRecognition = true;
    }
}

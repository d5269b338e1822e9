/*
 * Holds one receipt with its positions, totals, seller, date and currency. Each position stores
 * its money values as whole numbers: hundredths for costs and discounts, thousandths for price and
 * amount. A position's values come from the RecognizedNumber objects attached to it, each tagged
 * with an exactType. Receipts come from the recognition table as serialized blobs or from the
 * receipt tables through getSavedReceiptByRowID. saveToMainDB writes a receipt and its positions
 * back in one ContentProvider batch. Static caches map receipt ids to instances and hold lazily
 * loaded lists, and content observers reset those lists when the recognition or pictures tables
 * change.
 */
package com.brarorex.app;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Pair;

import com.brarorex.app.db.BraroRexProvider;
import com.brarorex.app.db.deleteditem.DeletedItemColumns;
import com.brarorex.app.db.picstoprocess.PicsToProcessColumns;
import com.brarorex.app.db.picstoprocess.PicsToProcessCursor;
import com.brarorex.app.db.picstoprocess.PicsToProcessSelection;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemColumns;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemCursor;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;
import com.brarorex.app.db.recognition.RecognitionColumns;
import com.brarorex.app.db.recognition.RecognitionCursor;
import com.brarorex.app.db.recognition.RecognitionSelection;
import com.brarorex.math.Category;
import com.brarorex.math.Currency;
import com.brarorex.math.FPPair;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognizedFeature;
import com.brarorex.math.RecognizedNumber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.acra.ACRA;
import org.apache.commons.lang.StringUtils;

/**
 * The class is Serializable because loadRecognizedReceipts rebuilds whole instances from the
 * recognition table's byte blobs with ObjectInputStream. Each instance registers itself in the
 * static mReceiptsCache when it is constructed.
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class ReceiptInfo implements Serializable {
    // This value is fixed so that stored blobs still deserialize. If it changes, readObject fails
    // for older rows, loadRecognizedReceipts catches the error and skips those receipts.
    static final long serialVersionUID = 10112014;
    // Stays null until the receipt row exists in the receipt table. saveToMainDB uses it to choose
    // between insert and update, and removeFromMainDB does nothing while it is null.
    public Long savedRowId;
    // One receipt position. Each money field is either null, meaning unknown, or a scaled long.
    // The five values are recomputed from the attached numbers whenever a number is assigned.
    public static class Item implements Serializable {
        static final long serialVersionUID = 10112014;

        /**
         * The cost after discount, the amount actually paid. It is set by setCostToPay, so "12.50"
         * is stored as 1250.
         */
        public Long mItemCostD100;
        /**
         * Price per unit in thousandths, so "12.5" is stored as 12500.
         */
        public Long mItemPriceD1000;
        public Long mItemDiscountD100;
        /**
         * Quantity in thousandths, so "1.5" is stored as 1500 and "2" as 2000.
         */
        public Long mItemAmountD1000;
        /**
         * Cost before discount, in hundredths. saveToMainDB does not write this field and
         * getSavedReceiptByRowID does not read it back.
         */
        public Long mItemFullCostD100;
        public String mItemName;
        public UUID itemId;
        public boolean costIsConfirmed = false;
        public String tags;
        public String categoryName;
        /**
         * Transient, so it is null on every instance rebuilt from a serialized blob.
         */
        public transient Bitmap image;
        public List<FPPair<LatticeResolver, Integer>> lines;
        /**
         * Both boxes start at opposite extremes, so a min stays greater than its max until a
         * coordinate is recorded.
         */
        public int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        public int minX2 = Integer.MAX_VALUE, maxX2 = Integer.MIN_VALUE, minY2 = Integer.MAX_VALUE, maxY2 = Integer.MIN_VALUE;
        /**
         * Raw list of RecognizedNumber. Each of the getElement methods returns the first entry
         * whose exactType matches.
         */
        public List numbers = new ArrayList();
        /**
         * Null until the position row is inserted. It decides between insert and update in
         * saveToMainDB, and whether removeItem queues a database delete.
         */
        public Long savedItemRowId;
        /**
         * When true, deleting this position also writes a row to the deleted-item table with the
         * position and receipt GUIDs.
         */
        public boolean exported = false;

        /**
         * A new position gets a random UUID, which becomes the item GUID stored by saveToMainDB.
         */
        public Item(){
            this.itemId = UUID.randomUUID();
        }
        /**
         * Used when loading from the database so the position keeps its stored GUID.
         */
        public Item(UUID itemGUID){
            this.itemId = itemGUID;
        }

        /**
         * Adds the number unless the list already contains an equal one. It then takes the same
         * exactType away from every other number in the list, so at most one number holds each
         * type afterwards. It recomputes the money fields at the end.
         */
        public void setNumber(RecognizedNumber el){
            if(!numbers.contains(el)) {
                this.numbers.add(el);
            }
            //проверим, нет ли другого такого же числа
            for (Object o: numbers) {
                RecognizedNumber e = (RecognizedNumber) o;
                // The check uses identity (e!=el), so the newly set number keeps its type and only
                // older holders lose theirs.
                if(e.exactType == el.exactType && e!=el){
                    //если нашли такое же число - обнулим то, что поставили раньше, т.к. оно уже неактуально
                    e.exactType = null;
                }
            }

            // Without this call the scaled fields would keep values from the previous type
            // assignment.
            updateItemValuesUsingFeatures();
        }

        /**
         * Clears all five fields first, so a type that no number holds any more ends up null. It
         * then parses each typed number. If two numbers share a type, the later one in the list
         * wins.
         */
        public void updateItemValuesUsingFeatures() {
            this.mItemAmountD1000 = null;
            this.mItemCostD100 = null;
            this.mItemDiscountD100 = null;
            this.mItemFullCostD100 = null;
            this.mItemPriceD1000 = null;
            for (Object o : this.numbers) {
                final RecognizedNumber number = (RecognizedNumber) o;
                if(number.exactType!=null) {
                    try {
                        if (number.exactType == RecognizedNumber.SEType.POSITION_AMOUNT) {
                            this.setAmount(number.strValue);
                        } else if (number.exactType == RecognizedNumber.SEType.POSITION_COST) {
                            this.setFullCost(number.strValue);
                        } else if (number.exactType == RecognizedNumber.SEType.POSITION_COST_DISCOUNTED) {
                            this.setCostToPay(number.strValue);
                        } else if (number.exactType == RecognizedNumber.SEType.POSITION_DISCOUNT) {
                            this.setDiscount(number.strValue);
                        } else if (number.exactType == RecognizedNumber.SEType.POSITION_PRICE) {
                            this.setPrice(number.strValue);
                        }
                    } catch (Exception e){
                            e.printStackTrace();
                    }
                }
            }

            // Example: full cost 1000 and discount 150 with no cost number give a cost of 850.
            // With no discount the cost simply equals the full cost.
            if(this.mItemCostD100 == null && this.mItemFullCostD100!=null){
                //стоимость со скидкой отсутствует, но есть полная стоимость. значит стоимость со скидкой = полная стоимость минус скидка (если она есть)
                this.mItemCostD100 = this.mItemFullCostD100 - (this.mItemDiscountD100==null?0:this.mItemDiscountD100);
            }
            // Example: full cost 1000 and cost 850 give a discount of 150. If the cost was just
            // copied from the full cost, the two are equal and no discount is derived.
            if(this.mItemDiscountD100 == null && this.mItemFullCostD100!=null && !mItemFullCostD100.equals(mItemCostD100)){
                //скидка отсутствует, но есть полная стоимость, отличная от стоимости со скидкой. значит скидка = полная стоимость - стоимость со скидкой
                this.mItemDiscountD100 = (this.mItemFullCostD100==null?0:this.mItemFullCostD100) - (this.mItemCostD100==null?0:this.mItemCostD100);
            }
        }

        /**
         * Does nothing if the number was not in the list. Otherwise it clears the field matching
         * the removed number's type. A field that was derived rather than backed by a number of
         * its own is cleared or refilled, because its source has gone.
         */
        public void removeNumber(RecognizedNumber el){
            if(this.numbers.remove(el)){
                if(el.exactType == RecognizedNumber.SEType.POSITION_AMOUNT){
                    this.mItemAmountD1000 = null;
                } else if(el.exactType == RecognizedNumber.SEType.POSITION_COST){
                    this.mItemFullCostD100 = null;

                    // The discount and cost are dropped only when no number backs them, which
                    // means they had been computed from this full cost.
                    if(getElementDiscount()==null) {
                        this.mItemDiscountD100 = null;
                    }
                    if(getElementCost()==null) {
                        this.mItemCostD100 = null;
                    }
                } else if(el.exactType == RecognizedNumber.SEType.POSITION_COST_DISCOUNTED){
                    this.mItemCostD100 = null;

                    if(getElementDiscount()==null) {
                        this.mItemDiscountD100 = null;
                    }

                    if(getElementFullCost()==null) {
                        this.mItemFullCostD100 = null;
                    }
                } else if(el.exactType == RecognizedNumber.SEType.POSITION_DISCOUNT){
                    // Without a discount, an underived cost falls back to the full cost, and an
                    // underived full cost falls back to the cost. Example: full 1000 backed, cost
                    // 850 derived: the cost becomes 1000.
                    this.mItemDiscountD100 = null;

                    if(getElementCost()==null) {
                        this.mItemCostD100 = this.mItemFullCostD100;
                    }
                    if(getElementFullCost()==null) {
                        this.mItemFullCostD100 = this.mItemCostD100;
                    }
                } else if(el.exactType == RecognizedNumber.SEType.POSITION_PRICE){
                    this.mItemPriceD1000 = null;
                }
            }
        }

        /**
         * Returns the number typed POSITION_COST_DISCOUNTED, which is the cost after discount, not
         * the full cost. Returns null when there is none.
         */
        public RecognizedNumber getElementCost() {
            for (Object o : this.numbers) {
                RecognizedNumber n = (RecognizedNumber) o;
                if(n.exactType == RecognizedNumber.SEType.POSITION_COST_DISCOUNTED){
                    return n;
                }
            }
            return null;
        }

        public RecognizedNumber getElementFullCost() {
            for (Object o : this.numbers) {
                RecognizedNumber n = (RecognizedNumber) o;
                if(n.exactType == RecognizedNumber.SEType.POSITION_COST){
                    return n;
                }
            }
            return null;
        }

        public RecognizedNumber getElementPrice() {
            for (Object o : this.numbers) {
                RecognizedNumber n = (RecognizedNumber) o;
                if(n.exactType == RecognizedNumber.SEType.POSITION_PRICE){
                    return n;
                }
            }
            return null;
        }

        public RecognizedNumber getElementAmount() {
            for (Object o : this.numbers) {
                RecognizedNumber n = (RecognizedNumber) o;
                if(n.exactType == RecognizedNumber.SEType.POSITION_AMOUNT){
                    return n;
                }
            }
            return null;
        }


        public RecognizedNumber getElementDiscount() {
            for (Object o : this.numbers) {
                RecognizedNumber n = (RecognizedNumber) o;
                if(n.exactType == RecognizedNumber.SEType.POSITION_DISCOUNT){
                    return n;
                }
            }
            return null;
        }

        /**
         * Returns "" when the value is unknown. With grouping, the default locale's separators are
         * used. Without it, Locale.US is used, giving a dot and no grouping: 123456 becomes
         * "1234.56".
         */
        public String getCostToPayString(boolean makeGroupping) {
            return mItemCostD100 == null ? "" : makeGroupping ? String.format("%,.2f", mItemCostD100 / 100.0) : String.format(Locale.US, "%.2f", mItemCostD100/100.0);
        }
        public String getDiscountString(boolean makeGroupping) {
            return mItemDiscountD100 == null ? "" : makeGroupping ? String.format("%,.2f", mItemDiscountD100 / 100.0) : String.format(Locale.US, "%.2f", mItemDiscountD100/100.0);
        }
        public String getFullCostString(boolean makeGroupping) {
            return mItemFullCostD100 == null ? "" : makeGroupping ? String.format("%,.2f", mItemFullCostD100 / 100.0) : String.format(Locale.US, "%.2f", mItemFullCostD100/100.0);
        }
        /**
         * The price is kept in thousandths but shown with two decimals, so 12340 becomes "12.34".
         */
        public String getPriceString(boolean makeGroupping) {
            return mItemPriceD1000 == null ? "" : makeGroupping ? String.format("%,.2f", mItemPriceD1000 / 1000.0) : String.format(Locale.US, "%.2f", mItemPriceD1000/1000.0);
        }
        /**
         * Whole quantities print without decimals, so 2000 becomes "2". Fractional ones keep three
         * decimals, so 1500 becomes "1.500" in Locale.US.
         */
        public String getAmountString(boolean makeGroupping) {
            if(mItemAmountD1000==null)return "";
            if(mItemAmountD1000%1000==0){
                return String.format("%d", mItemAmountD1000/1000);
            } else {
                return makeGroupping ? String.format("%,.3f", mItemAmountD1000 / 1000.0) : String.format(Locale.US, "%.3f", mItemAmountD1000/1000.0);
            }
        }

        /**
         * Each setter parses with getD100FromString or getD1000FromString. Null, "" or "." clear
         * the field, and unparsable text throws an unchecked exception without changing the field.
         */
        public void setFullCost(String val) {
            mItemFullCostD100 = getD100FromString(val);
        }
        public void setDiscount(String val) {
            mItemDiscountD100 = getD100FromString(val);
        }
        public void setCostToPay(String val) {
            mItemCostD100 = getD100FromString(val);
        }
        public void setAmount(String val) {
            this.mItemAmountD1000 = getD1000FromString(val);
        }
        public void setPrice(String val) {
            this.mItemPriceD1000 = getD1000FromString(val);
        }

        /**
         * Float views used by saveToMainDB for the database columns. Each returns null when the
         * field is unknown.
         */
        public Float getCostToPayFloat() { return mItemCostD100==null?null:mItemCostD100/100.0f;};
        public Float getPriceFloat() {
            return mItemPriceD1000==null?null:mItemPriceD1000/1000.0f;
        };
        public Float getDiscountFloat() {
            return mItemDiscountD100==null?null:mItemDiscountD100/100.0f;
        };
        public Float getAmountFloat() {
            return mItemAmountD1000==null?null:mItemAmountD1000/1000.0f;
        };
        public Float getFullCostFloat() {
            return mItemFullCostD100==null?null:mItemFullCostD100/100.0f;
        };

        /**
         * Returns true when the position looks inconsistent. A missing cost is always suspicious.
         * Price times amount and the full-cost equation are checked only when their values are
         * present. Any mismatch between the receipt total and the sum of positions marks every
         * position as suspicious.
         */
        public boolean isSumSuspicious(ReceiptInfo receiptInfo) {
            boolean sumIsCorrect = false;

            Float cost = mItemCostD100!=null?mItemCostD100/100.0f:null;
            Float fullCost = mItemFullCostD100!=null?mItemFullCostD100/100.0f:null;
            Float price = mItemPriceD1000!=null?mItemPriceD1000/1000.0f:null;
            Float amount = mItemAmountD1000!=null?mItemAmountD1000/1000.0f:null;
            Float discount = mItemDiscountD100 != null ? mItemDiscountD100/100.0f : null;

            //если не распознана стоимость - это точно подозрительно
            if(cost==null){
                sumIsCorrect = false;
            } else {
                //если незаполнена цена или количество - их не проверяем
                if(price == null || amount == null){
                    sumIsCorrect = true;
                } else {
                    //дополнительно можно проверить цену и количество
                    if(price == 0){
                        // With a zero price, only a zero cost is consistent. This also avoids
                        // dividing by zero below.
                        sumIsCorrect = cost == 0;
                    } else {
                        // Example: price 25.00, cost 45.00, discount 5.00 give 50.00 / 25.00 =
                        // 2.000, which matches an amount of 2.000 within the 0.002 tolerance.
                        float costOnItem = (cost != null ? cost :0) + (discount != null ? discount :0);
                        float amountOnSum = costOnItem/price;
                        sumIsCorrect =  Math.abs(  (amount) - (amountOnSum) ) <= 0.002f;
                    }
                }

                //если дана полная стоимость - проверим, что полная стоимость минус скидка равна стоимости со скидкой
                if(fullCost != null){
                    // Example: full cost 50.00 minus discount 5.00 equals cost 45.00, so the check
                    // passes. A difference above one cent fails it, and it never turns an earlier
                    // failure into a pass.
                    sumIsCorrect = Math.abs( (fullCost != null ? fullCost :0) - (discount != null ? discount :0) - cost ) <= 0.01f && sumIsCorrect;
                }

                //если итог указан, он должен совпадать с суммой позиций
                sumIsCorrect = sumIsCorrect && (receiptInfo.mTotalToPayD100==null ? true : receiptInfo.isItogEqualsSum());
            }

            return !sumIsCorrect;
        }

        /**
         * A position counts as empty only if it was never saved and has no name, money values,
         * category or tags.
         */
        public boolean isEmpty() {
            return savedItemRowId==null && StringUtils.isBlank(mItemName) && mItemCostD100==null && mItemFullCostD100==null && mItemPriceD1000==null && mItemAmountD1000==null && mItemDiscountD100==null && StringUtils.isBlank(categoryName) && StringUtils.isBlank(tags);
        }
    }

    // Stays null for receipts loaded by getSavedReceiptByRowID. When it is non-null, saveToMainDB
    // marks a new row as locked, stores image file names, deletes the lattice files and drops the
    // receipt from the confirmation list.
    public List<LatticeResolver> lattices;
    
    public String mFullText;
    public String mSeller;
    public List<Item> mItems = new ArrayList();
    public Long mFullTotalD100;
    // Cost to pay, in hundredths. isItogEqualsSum compares it with the sum of position costs.
    public Long mTotalToPayD100; //итого
    public Long mDiscountD100;
    // The key in mReceiptsCache. It is also stored as receipt_guid2 and links recognition and
    // picture rows to this receipt.
    public UUID receiptId;
    // Saved positions removed from mItems. The next saveToMainDB deletes their rows and then
    // empties this list; it stays filled if the batch fails.
    public List mRemovedItems = new ArrayList();

    public String mAddress;

    // Defaults to the main currency. saveToMainDB adds it to the currency table if it is missing.
    public String mCurrencyCode3;


    // Unlike the other total strings, this one has no grouping option and always uses Locale.US.
    public String getFullTotalString() {
            return mFullTotalD100 == null ? "" : String.format(Locale.US, "%.2f", mFullTotalD100/100.0);
    }

    public String getTotalToPayString(boolean makeGroupping) {
        return mTotalToPayD100 == null ? "" : makeGroupping ? String.format("%,.2f", mTotalToPayD100 / 100.0) : String.format(Locale.US, "%.2f", mTotalToPayD100/100.0);
    }
    public String getTotalDiscountString(boolean makeGroupping) {
        return mDiscountD100 == null ? "" : makeGroupping ? String.format("%,.2f", mDiscountD100 / 100.0) : String.format(Locale.US, "%.2f", mDiscountD100/100.0);
    }

    // These are computed from the positions, not taken from the recognized totals. Unknown values
    // count as zero.
    public String getFullSumByItemsString(boolean makeGroupping) {
        return makeGroupping ? String.format("%,.2f", (getFullSumByItemsD100()) / 100.0) : String.format(Locale.US, "%.2f", (getFullSumByItemsD100())/100.0);
    }
    public String getSumDiscountedByItemsString(boolean makeGroupping) {
        return makeGroupping ? String.format("%,.2f", (getSumDiscountedByItemsD100())/100.0) : String.format(Locale.US, "%.2f", (getSumDiscountedByItemsD100())/100.0);
    }

    public void setFullTotal(String val) {
        this.mFullTotalD100 = getD100FromString(val);
    }
    public void setTotalToPay(String val) {
        this.mTotalToPayD100 = getD100FromString(val);
    }
    // Because the field is cleared first, a parse failure leaves it null instead of keeping the
    // old discount.
    public void setTotalDiscount(String val) {
        this.mDiscountD100 = null;
        this.mDiscountD100 = getD100FromString(val);
    }

    // Turns decimal text into hundredths, rounding to the nearest one: "12.5" becomes 1250 and
    // "-3.1" becomes -310. Null, "" and "." mean unknown and give null. Anything
    // Double.parseDouble rejects, such as "12,50", becomes an Exception with a message naming the
    // value. That Exception is rethrown unchecked, so callers need no throws clause.
    static Long getD100FromString(String val){
        try {
            Long d100;
            if (val == null || val.equals(".") || val.isEmpty()) {
                d100 = null;
            } else {
                double f;
                try {
                    f = Double.parseDouble(val);
                } catch (Exception ex) {
                    throw new Exception(String.format("Не удалось [%s] преобразовать в число", val));
                }
                d100 = Math.round(f * 100.0);
            }
            return d100;
        } catch (Throwable ex){
            throw ReceiptInfo.<RuntimeException>sneakyThrow(ex);
        }
    }

    // Same as getD100FromString but scaled by 1000, so "1.5" becomes 1500. Used for price and
    // amount.
    static Long getD1000FromString(String val){
        try {
            Long d1000;
            if (val == null || val.equals(".") || val.isEmpty()) {
                d1000 = null;
            } else {
                double f;
                try {
                    f = Double.parseDouble(val);
                } catch (Exception ex) {
                    throw new Exception(String.format("Не удалось [%s] преобразовать в число", val));
                }

                d1000 = Math.round(f * 1000.0);
            }
            return d1000;
        } catch (Throwable ex){
            throw ReceiptInfo.<RuntimeException>sneakyThrow(ex);
        }
    }

    //пробрасывает проверяемое исключение без объявления в throws
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged and the method
        // never returns. The return type only lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }

    // Private, so getDate and setDate decide what is stored. saveToMainDB and removeFromMainDB
    // call getTime on it directly when they record exported positions, so it must be set before
    // those paths run.
    private Date date;
    public RecognizedFeature.ElementRecognitionConfidence dateConfidence = RecognizedFeature.ElementRecognitionConfidence.NOT_RECOGNIZED;
    // Holds recognition features of mixed classes. The getElementTotal methods look only at
    // objects whose class is exactly RecognizedNumber.
    public List<RecognizedFeature> features = new ArrayList();
    public String recognitionError;

    // Every new receipt gets a random id and enters the static cache at once. It stays there until
    // a save, a delete or removeFromMainDB removes it.
    public ReceiptInfo(){
        this.receiptId = UUID.randomUUID();
        mCurrencyCode3 = Currency.getMainCurrency().code3;
        mReceiptsCache.put(receiptId, this);
    }

    // Used when a receipt is rebuilt from its stored GUID. The put at the end replaces any cached
    // instance with that id, so later cache lookups return this one.
    public ReceiptInfo(UUID receiptId) {
        this.receiptId = receiptId;
        ReceiptInfo receiptToRemove = mReceiptsCache.get(receiptId);
        if(receiptToRemove !=null) {
            mReceiptsCache.remove(receiptToRemove);
        }
        mCurrencyCode3 = Currency.getMainCurrency().code3;
        mReceiptsCache.put(receiptId, this);
    }

    // Maps a receipt id to its live instance. It is shared by the constructors, the loaders and
    // the save and delete paths, and is not wrapped in synchronization.
    public static final Map<UUID, ReceiptInfo> mReceiptsCache = new HashMap();

    // Null means the list must be reloaded. The recognition-table observer resets it to null.
    static List sReceiptsForConfirmation = null;
    // On first use after a reset, this fills a new Vector with error-free recognized receipts. The
    // method is synchronized on the class, the same lock the observers take before resetting, so a
    // reset waits for a running load to finish.
    public static synchronized List getReceiptsForConfirmation() {
        if(sReceiptsForConfirmation ==null) {
            sReceiptsForConfirmation = new Vector();
            loadRecognizedReceipts(false);
        }
        return sReceiptsForConfirmation;
    }

    // Flips on every call to rotatePriceAndAmount, so it is true after an odd number of swaps.
    public boolean rotatedPriceAndAmount = false;

    // The int sum is compared with the unboxed total, so 1250 and a total of 1250L are equal. With
    // no total, the result is false.
    public boolean isItogEqualsSum() {
        return mTotalToPayD100 != null && (getSumDiscountedByItemsD100() == mTotalToPayD100);
    }

    // Swaps the price and amount values of every position and retags their numbers to match.
    // Calling it twice restores the original state.
    public void rotatePriceAndAmount() {
        for (Object item : mItems){
            Item itemO = (Item)item;

            Long tmp = itemO.mItemPriceD1000;
            itemO.mItemPriceD1000 = itemO.mItemAmountD1000;
            itemO.mItemAmountD1000 = tmp;

            // Both numbers are fetched before either is retagged. Otherwise the second lookup
            // would find the number that had just been retagged.
            final RecognizedNumber elementPrice = itemO.getElementPrice();
            final RecognizedNumber elementAmount = itemO.getElementAmount();

            if(elementPrice != null) elementPrice.exactType = RecognizedNumber.SEType.POSITION_AMOUNT;
            if(elementAmount != null) elementAmount.exactType = RecognizedNumber.SEType.POSITION_PRICE;
        }
        rotatedPriceAndAmount = !rotatedPriceAndAmount;
    }

    // The sum is an int, so each Long is narrowed by +=. Results are exact only while the total
    // stays within int range, about 21,474,836.47 currency units.
    public int getFullSumByItemsD100() {
        int sum = 0;

        for (Object item : mItems) {
            Item itemO = (Item) item;
            sum += itemO.mItemFullCostD100 != null ? itemO.mItemFullCostD100 : 0;
        }

        return sum;
    }
    private int getSumDiscountedByItemsD100() {
        int sum = 0;

            for (Object item : mItems) {
                Item itemO = (Item) item;
                sum += itemO.mItemCostD100 != null ? itemO.mItemCostD100 : 0;
            }

        return sum;
    }

    // Returns null when the id is not cached. It never reads the database.
    public static ReceiptInfo getReceiptFromCache(UUID guid){
        return mReceiptsCache.get(guid);
    }

    // Returns the cached instance whose savedRowId matches, if there is one. Otherwise it builds
    // one from the receipt row and its position rows, read in item_pos order, and returns null
    // when no receipt row has this id. Only the date, currency, seller and each position's name,
    // category, tags, exported flag, cost, price, amount and discount are restored. Totals, full
    // costs, features and lattices stay unset.
    public static ReceiptInfo getSavedReceiptByRowID(long rowId) {
        for (Map.Entry<UUID, ReceiptInfo> entry : mReceiptsCache.entrySet()) {
            if(entry.getValue().savedRowId !=null && entry.getValue().savedRowId == rowId){
                return entry.getValue();
            }
        }

        ReceiptSelection where = new ReceiptSelection().id(rowId);
        ReceiptCursor cursor = where.query(BraroRexApp.mContext.getContentResolver());
        try {
        if(cursor.moveToNext()){
            UUID receiptGUID = Util.convertByteArrayToUUID(cursor.getReceiptGuid2());
            // The constructor puts the new instance in the cache. Setting savedRowId below lets
            // the loop above find it on the next call.
            ReceiptInfo res = new ReceiptInfo(receiptGUID);

            res.date = cursor.getReceiptDate();
            res.mCurrencyCode3 = Currency.getCurrency(cursor.getReceiptCurrency()).code3;
            res.mSeller = cursor.getSeller();
            res.savedRowId = rowId;

            ReceiptItemSelection whereItems = new ReceiptItemSelection().receiptId(rowId);
            ReceiptItemCursor cursorItems = whereItems.query(BraroRexApp.mContext.getContentResolver(), null, "item_pos");
            try {
            while (cursorItems.moveToNext()){
                Item item = new Item(Util.convertByteArrayToUUID(cursorItems.getItemGuid()));
                item.savedItemRowId = cursorItems.getId();

                // A position without a category, or whose category id is no longer known, keeps
                // categoryName null.
                Category category = cursorItems.getCategory()==null?null:Category.getCategoryById(cursorItems.getCategory());
                if(category != null){
                    item.categoryName = category.name;
                }
                item.tags = cursorItems.getTags();
                item.mItemName = cursorItems.getItemName();
                item.exported = cursorItems.getItemExported() ==null?false: cursorItems.getItemExported();

                String tmp = null;

                try{
                    // Values are read as text and parsed with the position setters. Any failure,
                    // whether a missing column or unparsable text, leaves that field null and
                    // moves on to the next one.
                    tmp = cursorItems.getString(cursorItems.getColumnIndex("item_cost"));
                    if(tmp!=null) item.setCostToPay(tmp);
                } catch(Exception ex){
                    //значение не удалось разобрать - пропускаем
                }

                try{
                    tmp = cursorItems.getString(cursorItems.getColumnIndex("item_price"));
                    if(tmp!=null) item.setPrice(tmp);
                } catch(Exception ex){
                    //значение не удалось разобрать - пропускаем
                }

                try{
                    tmp = cursorItems.getString(cursorItems.getColumnIndex("item_amount"));
                    if(tmp!=null) item.setAmount(tmp);
                } catch(Exception ex){
                    //значение не удалось разобрать - пропускаем
                }

                try{
                    tmp = cursorItems.getString(cursorItems.getColumnIndex("item_discount"));
                    if(tmp!=null) item.setDiscount(tmp);
                } catch(Exception ex){
                    //значение не удалось разобрать - пропускаем
                }

                res.mItems.add(item);
            }
            } finally {
                cursorItems.close();
            }

            return res;
        }

        return null;
        } finally {
            cursor.close();
        }
    }

    // Null means it must be reloaded. It is filled by getReceiptsRecognizedWithErrors and reset by
    // the recognition-table observer.
    public static List sReceiptsWithRecognitionErrors = null;
    public static synchronized List getReceiptsRecognizedWithErrors() {
        if(sReceiptsWithRecognitionErrors ==null) {
            sReceiptsWithRecognitionErrors = new Vector();
            loadRecognizedReceipts(true);
        }
        return sReceiptsWithRecognitionErrors;
    }

    static List sPicsInQueueForRecognition = null;

    // Appends to sReceiptsWithRecognitionErrors or sReceiptsForConfirmation, so the caller must
    // create that list first, as both synchronized getters do. Rows are read in _ID order. A
    // receipt already in the cache is reused, so both lists and the cache share one instance per
    // id. Otherwise the blob is deserialized, and a row whose blob fails is skipped.
    private static void loadRecognizedReceipts(boolean recognizedWithErrors) {
        RecognitionSelection where = new RecognitionSelection();
        // Picks recognition rows that carry an error text, or rows that do not, depending on the
        // flag.
        if(recognizedWithErrors) {
            where.recognitionErrorNot(new String[]{null});
        } else {
            where.recognitionError(new String[]{null});
        }
        RecognitionCursor cursor = where.query(BraroRexApp.mContext.getContentResolver(), null, RecognitionColumns._ID);
        try {
        while (cursor.moveToNext()) {
            UUID receiptId = Util.convertByteArrayToUUID(cursor.getReceiptId());
            ReceiptInfo ri = getReceiptFromCache(receiptId);
            if(ri==null) {
                //извлекаем данные сохраненного распознанного чека
                try {
                    ByteArrayInputStream in = new ByteArrayInputStream(cursor.getRecognitionInfo());
                    ObjectInputStream is = new ObjectInputStream(in);

                    ri = (ReceiptInfo) is.readObject();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (ri != null) {
                // Only the error list gets the row's error text copied onto the receipt object.
                if(recognizedWithErrors) {
                    ri.recognitionError = cursor.getRecognitionError();
                    sReceiptsWithRecognitionErrors.add(ri);
                } else {
                    sReceiptsForConfirmation.add(ri);
                }
                // A freshly deserialized instance did not go through a constructor, so it enters
                // the cache only here.
                mReceiptsCache.put(ri.receiptId, ri);
            }
        }
        } finally {
            cursor.close();
        }
    }

    // Builds the recognition queue as a list of Pair(receipt UUID, List of image Uri) from the
    // pictures table, ordered by added_time and position. It then drops every receipt that already
    // has a recognition row. The result is cached until force is true or an observer resets it.
    public static synchronized List getPicsToProcess(Context context, boolean force) {
        if(context==null)context = BraroRexApp.mContext;

        if(force) sPicsInQueueForRecognition = null;

        if(sPicsInQueueForRecognition ==null) {
            sPicsInQueueForRecognition = new ArrayList();

            PicsToProcessSelection where = new PicsToProcessSelection();
            PicsToProcessCursor cursor = where.query(BraroRexApp.mContext.getContentResolver(), null, "added_time, position");
            try {
            while (cursor.moveToNext()){
                UUID receiptId = null;
                // Pictures are grouped only with the last group added, so one receipt's rows must
                // be consecutive in the sort order. Rows A, A, B give [(A, [u1, u2]), (B, [u3])],
                // but A, B, A would give two groups for A.
                if(!sPicsInQueueForRecognition.isEmpty()) {
                    receiptId = (UUID) ((Pair) sPicsInQueueForRecognition.get(sPicsInQueueForRecognition.size() - 1)).first;
                }
                UUID guid = Util.convertByteArrayToUUID(cursor.getReceiptId());
                List pics;
                if(guid.equals(receiptId)){
                    pics = (List)((Pair) sPicsInQueueForRecognition.get(sPicsInQueueForRecognition.size() -1)).second;
                }
                else {
                    pics = new ArrayList();
                    sPicsInQueueForRecognition.add(new Pair(guid, pics));
                }

                pics.add(Uri.parse(cursor.getFileUri()));
            }
            } finally {
                cursor.close();
            }

            //удаляем чеки предварительно добавленные в список на распознавание, т.к. они уже распознаются
            List recognizedReceipts = new ArrayList();
            RecognitionSelection whereRE = new RecognitionSelection();
            RecognitionCursor cursorRE = whereRE.query(BraroRexApp.mContext.getContentResolver());
            try {
            while (cursorRE.moveToNext()){
                UUID guid = Util.convertByteArrayToUUID(cursorRE.getReceiptId());

                recognizedReceipts.add(guid);
            }
            } finally {
                cursorRE.close();
            }
            // Walking backwards keeps the indices of the entries still to be checked valid after
            // each removal.
            for (int i = sPicsInQueueForRecognition.size()-1; i >= 0; i--) {
                Pair p = (Pair)sPicsInQueueForRecognition.get(i);

                if (recognizedReceipts.contains(p.first)) {
                    sPicsInQueueForRecognition.remove(i);
                }
            }
        }
        return sPicsInQueueForRecognition;
    }

    // Transient and rebuilt on demand, because deserialized instances start with it null.
    private transient List lines = null;

    // Produces one (resolver, line index) pair for each line from getMinI to getMaxI inclusive,
    // lattice by lattice. It needs lattices to be non-null. The result is built once and not
    // refreshed if lattices change later.
    public List getLines(){
        if(lines == null) {
            lines = new ArrayList();
            Iterator i = lattices.iterator();
            while (i.hasNext()) {
                LatticeResolver resolver = (LatticeResolver) i.next();

                for (int line = resolver.get().getMinI(); line <= resolver.get().getMaxI(); line++) {
                    lines.add(new FPPair(resolver, Integer.valueOf(line)));
                }
            }
        }

        return lines;
    }

    static {
        // Registered when the class loads, so BraroRexApp.mContext must already be set. With a null
        // Handler, onChange is not posted to any particular thread.
        BraroRexApp.mContext.getContentResolver().registerContentObserver(RecognitionColumns.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Takes the same class lock as the synchronized getters, so a reset cannot
                // interleave with a lazy load.
                synchronized (ReceiptInfo.class) {
                    sReceiptsForConfirmation = null;
                    sReceiptsWithRecognitionErrors = null;
                    // the queue leaves out receipts that have a recognition row
                    sPicsInQueueForRecognition = null;
                }
            }
        });
        // A change to the pictures table resets only the queue. The recognition lists do not read
        // that table.
        BraroRexApp.mContext.getContentResolver().registerContentObserver(PicsToProcessColumns.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                synchronized (ReceiptInfo.class) {
                    sPicsInQueueForRecognition = null;
                }
            }
        });
    }

    // Callbacks fired by notifyItemsListChanged and notifyValuesChanged on the thread that calls
    // them.
    public interface ReceiptChangeListener{
        void onItemsListChanged(ReceiptInfo receiptInfo);
        void onValuesChanged(ReceiptInfo receiptInfo);
    }

    public void addChangeListener(ReceiptChangeListener lis){
        getListeners().add(lis);
    }
    public void removeChangeListener(ReceiptChangeListener lis){
        getListeners().remove(lis);
    }

    // Transient, so listeners are never serialized. getListeners creates the list lazily because
    // deserialized instances arrive with it null.
    private transient List listeners = null;
    private List getListeners(){
        if(listeners==null){
            listeners = new ArrayList();
        }
        return  listeners;
    }

    // Returns the first feature of class exactly RecognizedNumber tagged TOTAL_COST_DISCOUNTED, or
    // null. Subclasses of RecognizedNumber are skipped.
    public RecognizedNumber getElementTotalCostToPay() {
        for (Object o : this.features) {
            if (!o.getClass().equals(RecognizedNumber.class)) continue;
            RecognizedNumber n = (RecognizedNumber) o;
            if(n.exactType==RecognizedNumber.SEType.TOTAL_COST_DISCOUNTED){
                return n;
            }
        }
        return null;
    }

    public RecognizedNumber getElementTotalFullCost() {
        for (Object o : this.features) {
            if (!o.getClass().equals(RecognizedNumber.class)) continue;
            RecognizedNumber n = (RecognizedNumber) o;
            if(n.exactType==RecognizedNumber.SEType.TOTAL_COST){
                return n;
            }
        }
        return null;
    }
    public RecognizedNumber getElementTotalDiscount() {
        for (Object o : this.features) {
            if (!o.getClass().equals(RecognizedNumber.class)) continue;
            RecognizedNumber n = (RecognizedNumber) o;
            if(n.exactType==RecognizedNumber.SEType.TOTAL_DISCOUNT){
                return n;
            }
        }
        return null;
    }


    // Iterates the ArrayList directly, so a listener that adds or removes a listener during the
    // callback makes the iterator throw ConcurrentModificationException.
    public void notifyItemsListChanged() {
        for (Object o : getListeners()) {
            ((ReceiptInfo.ReceiptChangeListener) o).onItemsListChanged(this);
        }
    }

    public void notifyValuesChanged() {
        for (Object o : getListeners()) {
            ((ReceiptInfo.ReceiptChangeListener) o).onValuesChanged(this);
        }
    }

    // Gives one label for the whole receipt. No categories at all gives "?". One category shared
    // by every position gives its name. Otherwise it gives the count of distinct categories plus
    // ", ?" if some position has none: Food, Food and none give "1, ?", and Food and Drinks give
    // "2".
    public String getCategoryName() {
        Set categories = new HashSet();
        boolean withoutCategory = false;

        Iterator i = mItems.iterator();
        while (i.hasNext()){
            Item item = (Item)i.next();

            if(item.categoryName == null) {
                withoutCategory = true;
            } else {
                categories.add(item.categoryName);
            }
        }

        categories.size();

        return categories.size()==0 ? "?" : ((categories.size() == 1 && !withoutCategory ) ? (String)categories.iterator().next() :  String.format("%d%s",categories.size(), withoutCategory ? ", ?" : ""));
    }

    // Builds one batch: the receipt insert or update first, then one operation per position in
    // mItems order, then deletes for removed positions, and, for a new receipt, deletes of its
    // recognition and picture rows. After a successful batch it copies the new row ids back from
    // the results. When the receipt has lattices, it also takes the receipt out of the cache and
    // the confirmation list.
    public void saveToMainDB(){
        mSeller = StringUtils.trim(mSeller);

        ArrayList ops = new ArrayList<ContentProviderOperation>();

        ReceiptContentValues receiptValues = new ReceiptContentValues()
                .putReceiptGuid2(Util.convertUUIDToByteArray(receiptId))
                .putReceiptDate(this.date)
                .putSeller(mSeller)
                .putReceiptCurrency(Currency.getCurrency(this.mCurrencyCode3, true).rowId); //гарантируем, что валюта добавлена в справочник

        // Only a first save stores the image file names and the locked flag. Updates leave those
        // columns as they are.
        if (savedRowId==null) {
            receiptValues.putImageFileName(getImageFileNames());
            if(lattices != null) {
                receiptValues.putLocked(true);
            }
            ops.add(ContentProviderOperation.newInsert(BraroRexProvider.notify(ReceiptColumns.CONTENT_URI, false))
                    .withValues(receiptValues.values())
                    .build());
        } else {
            ops.add(ContentProviderOperation
                    .newUpdate(BraroRexProvider.notify(ReceiptColumns.CONTENT_URI, false))
                    .withSelection(ReceiptColumns._ID + "=?", new String[]{savedRowId.toString()})
                    .withValues(receiptValues.values())
                    .build());
        }

        int posNum = 0;

        Map insertItemIndexes = new HashMap();

        for (Object item : mItems) {
            Item savedItem = (Item)item;

            // Runs before the batch is applied, as a separate call.
            Category category = Category.saveCategoryIfNotExists(savedItem.categoryName);

            ReceiptItemContentValues itemValues = new ReceiptItemContentValues();
            itemValues.putItemGuid(Util.convertUUIDToByteArray(savedItem.itemId));
            itemValues.putItemName(savedItem.mItemName);
            itemValues.putCategory( category!=null?category.id : null);
            itemValues.putTags(savedItem.tags);

            // Only cost, discount, price and amount are written. The full cost is not saved.
            itemValues.putItemCost(savedItem.getCostToPayFloat());
            itemValues.putItemDiscount(savedItem.getDiscountFloat());
            itemValues.putItemPrice(savedItem.getPriceFloat());
            itemValues.putItemAmount(savedItem.getAmountFloat());
            // Positions are numbered 0, 1, 2 in list order, and getSavedReceiptByRowID reads them
            // back sorted by item_pos.
            itemValues.putItemPos(posNum++);

            // A position in a new receipt takes receipt_id from the id produced by operation 0,
            // the receipt insert, because that id does not exist before the batch runs.
            if(savedItem.savedItemRowId==null){
                //этот итем еще не сохранен - вставим
                if(savedRowId == null) {
                    //запись чека еще не сохранена
                    //вставляем с обратной ссылкой на добавляемую запись чека
                    ops.add(ContentProviderOperation
                            .newInsert(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false))
                            .withValues(itemValues.values())
                            .withValueBackReference("receipt_id", 0)
                            .build()
                    );
                } else {
                    ops.add(ContentProviderOperation
                            .newInsert(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false))
                            .withValues(itemValues.values())
                            .withValue("receipt_id", savedRowId)
                            .build()
                    );
                }
                insertItemIndexes.put(savedItem, ops.size()-1);
            } else {
                //запись сохранена - обновим
                ops.add(ContentProviderOperation
                        .newUpdate(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false))
                        .withSelection(ReceiptItemColumns._ID + "=?", new String[]{savedItem.savedItemRowId.toString()})
                        .withValues(itemValues.values())
                        .build());
            }
        }

        //If there are removed Items, deal with it here:
        for (Object item : mRemovedItems) {
            // Only saved positions are placed in mRemovedItems by removeItem, so savedItemRowId is
            // expected to be set here.
            Item removableItem = (Item)item;
            ops.add(ContentProviderOperation
                    .newDelete(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false))
                    .withSelection(ReceiptItemColumns._ID + "=?",
                            new String[]{
                                    removableItem.savedItemRowId.toString()
                            }
                    )
                    .build());

            //нужно добавить в таблицу удаленных позиций, чтобы удалить ее и в онлайн-сервисе
            if(removableItem.exported) {
                ops.add(ContentProviderOperation
                        .newInsert(BraroRexProvider.notify(DeletedItemColumns.CONTENT_URI, false))
                        .withValue("item_guid", Util.convertUUIDToByteArray(removableItem.itemId))
                        .withValue("receipt_guid", Util.convertUUIDToByteArray(this.receiptId))
                        .withValue("receipt_date", this.date.getTime())
                        .build()
                );
            }
        }

        // For a receipt saved for the first time, its recognition and picture rows are deleted in
        // the same batch, so they go only if the save succeeds.
        if(savedRowId==null) deleteRecognitionInfoFromDB(ops);

        try {
            ContentProviderResult[] result = BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);
            // Operation 0 is always the receipt insert, so its URI carries the new receipt id.
            if(savedRowId==null) savedRowId = ContentUris.parseId(result[0].uri);

            // Every position adds exactly one operation right after operation 0, so result i+1
            // belongs to position i. Only positions that were inserted take their new id from it.
            for (int i = 0; i<mItems.size(); i++) {
                Item itemO = mItems.get(i);
                if(itemO.savedItemRowId==null){
                    itemO.savedItemRowId = ContentUris.parseId(result[i + 1].uri);
                }
            }
            mRemovedItems.clear();
            deleteLatticeFiles();
        } catch (RemoteException | OperationApplicationException e) {
            // On failure, the removed list, the ids and the lattice files are kept, so the same
            // save can be run again.
            e.printStackTrace();
            Category.reload();
            return;
        }

        // Only receipts that came from recognition carry lattices. Once saved, they leave the
        // cache and the confirmation list.
        if(lattices != null) {
            ActivationActivity.applyActivationsOnReceipts(BraroRexApp.mContext);

            mReceiptsCache.remove(this.receiptId);

            // This may trigger a fresh load if an observer has just reset the list.
            List tmpReceiptsForConfirmation = getReceiptsForConfirmation();
            if(tmpReceiptsForConfirmation!= null) tmpReceiptsForConfirmation.remove(this);
        }

        Currency.checkRequiredRateExists(Currency.getMainCurrency(), this);
    }

    // Deletes the files named LatticeResolver.getDBDir() plus latticeId plus ".lt". Missing files
    // and lattices without an id are skipped.
    private void deleteLatticeFiles() {
        if (lattices!=null) {
            for (Object latticeResolverO : lattices) {
                LatticeResolver latticeResolver = (LatticeResolver) latticeResolverO;

                if(latticeResolver.latticeId != null) {
                    File latticeFile = new File(LatticeResolver.getDBDir() + latticeResolver.latticeId.toString() + ".lt");
                    if (latticeFile.exists()) {
                        latticeFile.delete();
                    }
                }
            }
        }
    }

    // Finds the first recognition row for this receipt and all of its picture rows by scanning and
    // comparing GUIDs. It adds deletes for them to the given list. With a caller's list it only
    // adds the operations and the caller applies them. With null it applies them at once, deletes
    // the lattice files only if that works, and takes the receipt out of the cache and the
    // confirmation list whether it works or not.
    public void deleteRecognitionInfoFromDB(ArrayList externalOps) {
        ArrayList ops = externalOps != null ? externalOps : new ArrayList();

        RecognitionSelection where = new RecognitionSelection();
        RecognitionCursor cursor = where.query(BraroRexApp.mContext.getContentResolver());
        long recordIdInBase = -1;
        while (cursor.moveToNext()) {
            UUID receiptId = Util.convertByteArrayToUUID(cursor.getReceiptId());
            if(this.receiptId.equals(receiptId)) {
                recordIdInBase = cursor.getId();
                break;
            }
        }
        if(recordIdInBase!=-1) {
            ops.add(ContentProviderOperation
                    .newDelete(BraroRexProvider.notify(RecognitionColumns.CONTENT_URI, false))
                    .withSelection(RecognitionColumns._ID + "=?", new String[]{Long.toString(recordIdInBase)})
                    .build());
        }

        PicsToProcessSelection where2P = new PicsToProcessSelection();
        PicsToProcessCursor cursor2P = where2P.query(BraroRexApp.mContext.getContentResolver());
        List<Long> pics = new ArrayList<>();
        try {
            while (cursor2P.moveToNext()) {
                UUID receiptId = Util.convertByteArrayToUUID(cursor2P.getReceiptId());
                if (receiptId.equals(this.receiptId)) {
                    pics.add(cursor2P.getId());
                }
            }

        } finally {
            cursor.close();
            cursor2P.close();
        }

        for (Long pic : pics) {
            ops.add(ContentProviderOperation
                    .newDelete(BraroRexProvider.notify(PicsToProcessColumns.CONTENT_URI, false))
                    .withSelection(PicsToProcessColumns._ID + "=?", new String[]{pic.toString()})
                    .build());
        }

        //если список операций не передан снаружи - выполняем удаление сразу
        if(externalOps==null) {
            try {
                BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);
                deleteLatticeFiles();
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            mReceiptsCache.remove(this.receiptId);
            List tmpReceiptsForConfirmation = getReceiptsForConfirmation();
            if(tmpReceiptsForConfirmation!= null) tmpReceiptsForConfirmation.remove(this);
        }
    }

    // Joins the file names of the lattice images with ";". Content URIs are resolved through the
    // MediaStore DATA column, and only the last path part is kept. Example: a.jpg then a lattice
    // without an image gives "a.jpg;". Null lattices, or a result that ends up empty, give null.
    private String getImageFileNames() {
        String sb = null;
        if(lattices != null) {
            sb = "";
            for (Object latticeResolverO : lattices) {
                LatticeResolver latticeResolver = (LatticeResolver) latticeResolverO;
                Uri file = latticeResolver.getImageUri();
                String fName = null;
                if(file != null) {
                    if ("content".equals(file.getScheme())) {
                        Cursor cursor = BraroRexApp.mContext.getContentResolver().query(file, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        cursor.moveToFirst();
                        fName = cursor.getString(0);
                        cursor.close();
                    } else {
                        fName = file.getPath();
                    }
                }

                if(fName!=null){
                    fName = new File(fName).getName();
                }

                sb = sb + (!sb.isEmpty()?";":"") + (fName!=null?fName:"");
            }
        }
        if(sb!=null && sb.isEmpty()) sb = null;
        return sb;
    }

    // An unsaved position is just dropped. A saved one is also queued in mRemovedItems so the next
    // saveToMainDB deletes its row. Listeners are notified in both cases.
    public void removeItem(Item removableItem) {
        if(removableItem.savedItemRowId==null){
            this.mItems.remove(removableItem);
        } else {
            this.mItems.remove(removableItem);
            this.mRemovedItems.add(removableItem);
        }
        notifyItemsListChanged();
    }

    // Does nothing for a receipt that was never saved. It records the exported positions in the
    // deleted-item table, then deletes all position rows and the receipt row in one batch. The
    // receipt leaves the cache before the batch runs and is not put back if the batch fails;
    // failures go to ACRA. savedRowId is left as it is.
    public void removeFromMainDB(){
        if(savedRowId!=null) {
            ArrayList ops = new ArrayList<ContentProviderOperation>();

            ReceiptItemSelection where = new ReceiptItemSelection()
                    .receiptId(savedRowId);

            ReceiptItemCursor cursor = where.query(BraroRexApp.mContext.getContentResolver());

            try {
                while (cursor.moveToNext()) {
                    //если позиция выгружена - добавим ее к списку удаленных, чтобы удалить ее и в онлайн-сервисе
                    if (cursor.getItemExported() != null && cursor.getItemExported()) {
                        ops.add(ContentProviderOperation
                                .newInsert(BraroRexProvider.notify(DeletedItemColumns.CONTENT_URI, false))
                                .withValue("item_guid", cursor.getItemGuid())
                                .withValue("receipt_guid", Util.convertUUIDToByteArray(this.receiptId))
                                .withValue("receipt_date", this.date.getTime())
                                .build()
                        );
                    }
                }
            } finally {
                cursor.close();
            }

            ops.add(ContentProviderOperation
                    .newDelete(BraroRexProvider.notify(ReceiptItemColumns.CONTENT_URI, false))
                    .withSelection("receipt_id=?", new String[]{savedRowId.toString()})
                    .build());

            ops.add(ContentProviderOperation
                    .newDelete(BraroRexProvider.notify(ReceiptColumns.CONTENT_URI, false))
                    .withSelection(ReceiptColumns._ID + "=?", new String[]{savedRowId.toString()})
                    .build());

            mReceiptsCache.remove(this.receiptId);

            try {
                BraroRexApp.mContext.getContentResolver().applyBatch("com.brarorex.provider", ops);
            } catch (RemoteException | OperationApplicationException e) {
                ACRA.getErrorReporter().handleException(e);
            }
        }
    }

    // A receipt without a date gets the current time the first time it is read, and keeps that
    // value.
    public Date getDate() {
        if(this.date == null)this.date = new Date();
        return this.date;
    }

    // Stores the date after rounding it with Util.roundJavaDateToDayBorder and the argument -1, so
    // getDate can return a value different from the one passed in.
    public void setDate(Date date) {
        this.date = Util.roundJavaDateToDayBorder(date, -1);
    }

    // True only for an unsaved receipt with no positions, or a single empty one, and no totals,
    // seller, address or lattices.
    public boolean isEmpty() {
        return savedRowId == null && (mItems.isEmpty() || (mItems.size()==1 && mItems.get(0).isEmpty())) && mTotalToPayD100 == null && mFullTotalD100 == null && mDiscountD100 == null && StringUtils.isBlank(mSeller) && StringUtils.isBlank(mAddress) && lattices==null;
    }

    // Compares UUIDs with equals, so an argument that is not a UUID returns -1. It returns the
    // index of the first matching position, found by identity through indexOf, since Item does not
    // override equals.
    public int getIndexByItemId(Object itemId) {
        for (Object o : mItems) {
            Item i = (Item) o;
            if(i.itemId.equals(itemId)){
                return mItems.indexOf(i);
            }
        }
        return -1;
    }
}

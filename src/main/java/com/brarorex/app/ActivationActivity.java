/*
 * Shows the purchase rows in a list and, on the buy button, asks Billing for one purchase of SKU.
 * A paid purchase becomes a new row whose balance is the count at the end of the sku.
 * applyActivationsOnReceipts then spends the balance of the rows that have some left by clearing
 * the locked flag on receipts, and the list is queried anew. The adapter owns the current purchase
 * cursor until it is swapped or dropped in onDestroy.
 */
package com.brarorex.app;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.Billing;
import com.brarorex.app.db.purchase.PurchaseColumns;
import com.brarorex.app.db.purchase.PurchaseContentValues;
import com.brarorex.app.db.purchase.PurchaseCursor;
import com.brarorex.app.db.purchase.PurchaseSelection;
import com.brarorex.app.db.receipt.ReceiptColumns;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;

import java.util.Date;

/**
 * Lists the bought activations (purchase table) with their balance and buys more through the app
 * store. Receipts saved from recognition are locked until an activation unlocks them.
 */
public class ActivationActivity extends ActionBarActivity
{
    /** The sku ends with the number of activations it gives. */
    public static final String SKU = "activations_10";

    /**
     * Holds the open purchase cursor; changeCursor closes the one it replaces.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        adapter = new SimpleCursorAdapter(this, R.layout.item_purchase, new PurchaseSelection().query(getContentResolver()),
                new String[] {PurchaseColumns.SKU, PurchaseColumns.BALANCE}, new int[] {R.id.purchase_sku, R.id.purchase_balance}, 0);
        // Only the balance column is bound here, formatted through activation_balance; returning
        // false leaves the sku column to the adapter's default text binding.
        adapter.setViewBinder((view, cursor, column) -> {
            if (column != cursor.getColumnIndex(PurchaseColumns.BALANCE)) return false;
            ((TextView) view).setText(getString(R.string.activation_balance, cursor.getInt(column)));
            return true;
        });
        ListView list = (ListView) findViewById(R.id.purchase_list);
        list.setEmptyView(findViewById(R.id.purchase_list_empty));
        list.setAdapter(adapter);
    }

    public void onBuyClick(View view)
    {
        // A null order id means nothing was paid, so no row is written.
        String orderId = Billing.buy(SKU);
        if (orderId == null) {
            Toast.makeText(this, R.string.activation_unpaid, Toast.LENGTH_LONG).show();
            return;
        }
        // The balance is parsed from the digits after the last underscore: for "activations_10"
        // lastIndexOf gives 11, and the substring from 12 is "10", so 10 activations.
        new PurchaseContentValues().putPurchaseDate(new Date()).putSku(SKU).putOrderId(orderId).putPreconsumed(false)
                .putConsumed(false).putBalance(Integer.valueOf(SKU.substring(SKU.lastIndexOf('_') + 1))).insert(getContentResolver());
        // Spending happens at once, so receipts already waiting are unlocked by the new purchase.
        applyActivationsOnReceipts(this);
        adapter.changeCursor(new PurchaseSelection().query(getContentResolver()));
    }

    @Override
    protected void onDestroy()
    {
        // Closes the last cursor as the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Unlocks locked receipts, oldest first, one per activation left on the purchases; a purchase
     * whose balance is used up is marked consumed.
     */
    public static void applyActivationsOnReceipts(Context context)
    {
        ContentResolver cr = context.getContentResolver();
        // One receipt cursor is shared by all purchases and only moves forward, so each locked
        // receipt is unlocked at most once per call. For example, balances 3 and 10 with 5 locked
        // receipts unlock 3 on the first purchase, leaving balance 0 and consumed, then 2 on the
        // second, leaving balance 8.
        PurchaseCursor purchases = new PurchaseSelection().balanceGt(0).query(cr);
        ReceiptCursor receipts = new ReceiptSelection().locked(true).query(cr, new String[] {ReceiptColumns._ID});
        while (purchases.moveToNext()) {
            int balance = purchases.getBalance(), used = 0;
            for (; used < balance && receipts.moveToNext(); used++)
                new ReceiptContentValues().putLocked(false).update(cr, new ReceiptSelection().id(receipts.getId()));
            // Balances here are above 0, so no use means no locked receipt is left, and later
            // purchases stay as they are.
            if (used == 0) break;
            new PurchaseContentValues().putBalance(balance - used).putConsumed(used == balance)
                    .update(cr, new PurchaseSelection().id(purchases.getId()));
        }
        purchases.close();
        receipts.close();
    }
}

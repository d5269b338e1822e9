/*
 * Robolectric tests of buying activations. Each test locks receipts, buys through the activity
 * with the static Billing.paid flag set or cleared, and then checks the toast, the purchase row,
 * the list row and how many receipts are still locked. Every test starts with empty purchase and
 * receipt tables.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.Billing;
import com.brarorex.app.db.purchase.PurchaseCursor;
import com.brarorex.app.db.purchase.PurchaseSelection;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Emptying both tables makes the counts in each test start at zero.
     */
    @Before
    public void clear() { new PurchaseSelection().delete(cr); new ReceiptSelection().delete(cr); }

    /**
     * Billing.paid is static, so it is reset here to keep one test's paid state from carrying into
     * the next.
     */
    @After
    public void unpaid() { Billing.paid = false; }

    /**
     * Inserts n locked receipts, then returns the total number of locked receipts; lockReceipts(0)
     * only counts them.
     */
    private int lockReceipts(int n) {
        for (int i = 0; i < n; i++) new ReceiptContentValues().putLocked(true).insert(cr);
        ReceiptCursor c = new ReceiptSelection().locked(true).query(cr);
        n = c.getCount();
        c.close();
        return n;
    }

    private ActivationActivity buy() {
        ActivationActivity a = Robolectric.setupActivity(ActivationActivity.class);
        // The empty-list view must be visible, so each purchase starts with no purchases listed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.purchase_list_empty).getVisibility());
        a.findViewById(R.id.buy_activations).performClick();
        return a;
    }

    @Test
    public void unpaidPurchaseIsRefused() {
        lockReceipts(3);
        buy();
        assertEquals("Покупка не оплачена", ShadowToast.getTextOfLatestToast());
        PurchaseCursor p = new PurchaseSelection().query(cr);
        assertEquals(0, p.getCount());
        p.close();
        // A refused purchase creates no purchase row, and all three receipts stay locked.
        assertEquals(3, lockReceipts(0));
    }

    @Test
    public void paidPurchaseUnlocksOneReceiptPerActivation() {
        lockReceipts(12);
        Billing.paid = true;
        ActivationActivity a = buy();
        // Twelve locked receipts minus ten unlocked leaves 2. The purchase's whole balance is
        // spent, so it shows balance 0 and is marked consumed.
        assertEquals(2, lockReceipts(0));
        PurchaseCursor p = new PurchaseSelection().query(cr);
        p.moveToFirst();
        // Count, balance and consumed are joined into one string so a single assertion checks all
        // three.
        assertEquals("1 0 true", p.getCount() + " " + p.getBalance() + " " + p.getConsumed());
        p.close();
        ListView list = (ListView) a.findViewById(R.id.purchase_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Осталось: 0", ((TextView) row.findViewById(R.id.purchase_balance)).getText().toString());
    }

    @Test
    public void balanceLeftUnlocksLaterReceipts() {
        Billing.paid = true;
        // Buying before any receipt is locked leaves the whole balance unspent; three receipts are
        // locked only afterwards.
        buy();
        lockReceipts(3);
        ActivationActivity.applyActivationsOnReceipts(RuntimeEnvironment.getApplication());
        // Applying the balance to the three later receipts leaves 10 - 3 = 7, and the purchase is
        // not yet consumed.
        PurchaseCursor p = new PurchaseSelection().balance(7).consumed(false).query(cr);
        assertEquals(1, p.getCount());
        p.close();
        assertEquals(0, lockReceipts(0));
    }
}

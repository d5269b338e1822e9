/*
 * Robolectric tests of the receipt confirmation screen. They cover entering items by hand through
 * the item-edit and category activities, saving, saving edits on pause, deleting a receipt,
 * refusing a receipt with no items, saving a recognised receipt taken from the recognition table,
 * and the item arithmetic. The helpers drive the activities the way a user would. Results are read
 * back through the content provider, with aggregates in hundredths of a currency unit.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarorex.app.db.deleteditem.DeletedItemSelection;
import com.brarorex.app.db.receipt.ReceiptCursor;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemCursor;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;
import com.brarorex.app.db.recognition.RecognitionContentValues;
import com.brarorex.app.db.recognition.RecognitionSelection;
import com.brarorex.math.LatticeResolver;
import com.brarorex.math.RecognizedNumber;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ReceiptItemTag;

@RunWith(RobolectricTestRunner.class)
public class ConfirmReceiptTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The static ReceiptInfo.mReceiptsCache is cleared along with the tables, so no receipt is
     * carried over from an earlier test.
     */
    @Before
    public void clear() {
        new ReceiptItemSelection().delete(cr);
        new ReceiptSelection().delete(cr);
        new RecognitionSelection().delete(cr);
        new DeletedItemSelection().delete(cr);
        ReceiptInfo.mReceiptsCache.clear();
    }

    private static ActivityController<ConfirmReceiptActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(ConfirmReceiptActivity.class, intent).setup();
    }

    /** Opens item pos from the text tab, types its fields, has its cost recalculated, picks a category. */
    private static EditRecognizedItemActivity editItem(ActivityController<ConfirmReceiptActivity> c, int pos, String name, String price,
            String amount, String category) {
        ConfirmReceiptActivity a = c.get();
        ((ListView) a.findViewById(R.id.listViewItems)).performItemClick(null, pos + 1, 0);
        EditRecognizedItemActivity e = Robolectric.buildActivity(EditRecognizedItemActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // The pager page is found by its tag, which is the item object itself.
        View page = e.findViewById(R.id.pagerEditItem).findViewWithTag(a.getReceipt().mItems.get(pos));
        if (name != null) ((EditText) page.findViewById(R.id.item_name_edit)).setText(name);
        ((EditText) page.findViewById(R.id.item_column1_edit)).setText(price);
        if (amount != null) ((EditText) page.findViewById(R.id.item_column2_edit)).setText(amount);
        // With a price of 45.5 and an amount of 2, the recalculated cost is 91.
        page.findViewById(R.id.cost_validity_icon).performClick();
        if (category != null) {
            page.findViewById(R.id.itemCategoryButton).performClick();
            CategorySelectorActivity s = Robolectric.buildActivity(CategorySelectorActivity.class,
                    shadowOf(e).getNextStartedActivity()).setup().get();
            ((EditText) s.findViewById(R.id.category_name_edittext)).setText(category);
            s.findViewById(R.id.create_category_button).performClick();
        }
        // The confirm activity is paused and resumed before the helper returns, and the callers'
        // assertions read it after that.
        c.pause().resume();
        return e;
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; returns null when none
     * does.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Sum of the saved items' costs in hundredths and the number of their categories. */
    private String saved(long rowId) {
        // SUM and COUNT(DISTINCT) are passed as the projection, so the cursor holds a single row.
        // COUNT(DISTINCT) ignores NULL, so items without a category add nothing to the count.
        ReceiptItemCursor c = new ReceiptItemSelection().receiptId(rowId).query(cr, new String[] { "SUM(item_cost)", "COUNT(DISTINCT category)" });
        c.moveToFirst();
        // Rounding cost times 100 turns 121.0 into 12100 and absorbs any floating-point error in
        // the sum.
        String s = Math.round(c.getDouble(0) * 100) + " " + c.getInt(1);
        c.close();
        return s;
    }

    /**
     * An intent without extras opens a new receipt, which starts with one item at list position 1.
     * Position 2 holds the add-item button, which adds the second item.
     */
    private long handEntered() {
        ActivityController<ConfirmReceiptActivity> c = open(new Intent());
        ConfirmReceiptActivity a = c.get();
        ListView list = (ListView) a.findViewById(R.id.listViewItems);
        list.getAdapter().getView(2, null, list).findViewById(R.id.buttonAddItem).performClick();
        editItem(c, 0, "Хлеб", "45.5", "2", "Продукты");
        editItem(c, 1, "Мыло", "30", "1", "Хозтовары");
        // 45.5 x 2 + 30 x 1 = 121.
        assertEquals("121.00", ((TextView) a.findViewById(R.id.discounted_sum_text)).getText().toString());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_receipt));
        // Saving finishes the activity with result code 6; deleting uses 7.
        assertEquals(6, shadowOf(a).getResultCode());
        c.pause().stop().destroy();
        // The saved row id is read from the receipt after the activity has been destroyed.
        return a.getReceipt().savedRowId;
    }

    @Test
    public void handEnteredReceiptIsSavedWithItsCategoriesAndSum() {
        long rowId = handEntered();
        assertEquals("12100 2", saved(rowId));
        ReceiptCursor r = new ReceiptSelection().id(rowId).query(cr);
        assertTrue(r.moveToFirst());
        // The check passes whether the locked column is null or false.
        assertFalse(Boolean.TRUE.equals(r.getLocked()));
        r.close();
    }

    @Test
    public void savedReceiptEditsAreSavedOnPause() {
        long rowId = handEntered();
        // Item 0 is marked exported in the database. After it is deleted below, one row is
        // expected in the deleted-items table.
        new ReceiptItemContentValues().putItemExported(true).update(cr, new ReceiptItemSelection().itemPos(0));
        // Clearing the cache makes the receipt load from the database, exported flag included.
        ReceiptInfo.mReceiptsCache.clear();
        ActivityController<ConfirmReceiptActivity> c =
                open(new Intent().putExtra("com.brarorex.app.RECEIPT_ROW_ID", rowId));
        EditRecognizedItemActivity e = editItem(c, 1, null, "40", null, null);
        // The new price of 40 with the amount left at 1 gives a cost of 40, so the total becomes
        // 91 + 40 = 131.
        assertEquals("131.00", ((TextView) e.findViewById(R.id.display_receipt_total_from_items_value)).getText().toString());
        e.findViewById(R.id.pagerEditItem).findViewWithTag(c.get().getReceipt().mItems.get(0))
                .findViewById(R.id.delete_item_button).performClick();
        // Pausing saves the edits. Only the 40.00 item with its single category remains, which
        // gives "4000 1".
        c.pause();
        assertEquals("4000 1", saved(rowId));
        assertEquals(1, new DeletedItemSelection().query(cr).getCount());
    }

    @Test
    public void savedReceiptIsDeleted() {
        long rowId = handEntered();
        ActivityController<ConfirmReceiptActivity> c =
                open(new Intent().putExtra("com.brarorex.app.RECEIPT_ROW_ID", rowId));
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_receipt));
        // The confirmation dialog's button is found by its label text.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Удалить").performClick();
        assertEquals(7, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();
        assertEquals(0, new ReceiptSelection().query(cr).getCount());
        // Deleting the receipt also removes its items.
        assertEquals(0, new ReceiptItemSelection().query(cr).getCount());
    }

    @Test
    public void receiptWithoutItemsIsNotSaved() {
        ConfirmReceiptActivity a = open(new Intent()).get();
        ((ListView) a.findViewById(R.id.listViewItems)).performItemClick(null, 1, 0);
        EditRecognizedItemActivity e = Robolectric.buildActivity(EditRecognizedItemActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        e.findViewById(R.id.delete_item_button).performClick();
        assertTrue(e.isFinishing());
        // Saving with no items shows the warning dialog, keeps the activity open and writes
        // nothing.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_receipt));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(find(d.getWindow().getDecorView(), "Для сохранения чека в нем должна быть хотя бы одна позиция.") != null);
        assertFalse(a.isFinishing());
        assertEquals(0, new ReceiptSelection().query(cr).getCount());
    }

    @Test
    public void recognisedReceiptIsSavedLocked() throws Exception {
        // A recognised receipt is stored with Java serialization in the recognition table, keyed
        // by the bytes of its UUID.
        ReceiptInfo r = new ReceiptInfo();
        r.lattices = new ArrayList();
        r.lattices.add(LatticeResolver.newEmptyInstanceWithOnePic(Uri.parse("file:///sdcard/receipt.jpg")));
        r.mSeller = "ЛЕНТА";
        ReceiptInfo.Item item = new ReceiptInfo.Item();
        item.mItemName = "Сыр";
        item.setCostToPay("312");
        r.mItems.add(item);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new ObjectOutputStream(b).writeObject(r);
        new RecognitionContentValues().putReceiptId(Util.convertUUIDToByteArray(r.receiptId))
                .putRecognitionInfo(b.toByteArray()).insert(cr);
        ReceiptInfo.mReceiptsCache.clear();
        // Clearing the cache and the confirmation list makes getReceiptsForConfirmation read the
        // recognition table again.
        ReceiptInfo.sReceiptsForConfirmation = null;
        assertEquals(1, ReceiptInfo.getReceiptsForConfirmation().size());

        ActivityController<ConfirmReceiptActivity> c =
                open(new Intent().putExtra("com.brarorex.app.RECEIPT_UUID", r.receiptId));
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_save_receipt));
        c.pause().stop().destroy();
        // Saving removes the recognition row and writes a locked receipt. Its image file name is
        // the last segment of the lattice's Uri, here receipt.jpg.
        assertEquals(0, new RecognitionSelection().query(cr).getCount());
        ReceiptCursor saved = new ReceiptSelection().query(cr);
        assertTrue(saved.moveToFirst());
        assertEquals("ЛЕНТА receipt.jpg true", saved.getSeller() + " " + saved.getImageFileName() + " " + saved.getLocked());
        saved.close();
        // A cost of 312 gives 31200, and 0 categories because none was set.
        assertEquals("31200 0", saved(c.get().getReceipt().savedRowId));
    }

    /** Recalculation: price = cost / amount, amount = cost / price, full cost = price x amount, discount = full - cost, cost = full - discount. */
    @Test
    public void itemArithmetic() {
        // Each recalculation stores its result in the item, and the next step relies on it. Step
        // 1: price = (2.20 + 0.30) / 2 = 1.25. Step 2: amount = 2.50 / 1.25 = 2. Step 3: full cost
        // = 1.25 x 2 = 2.50. Step 4: discount = 2.50 - 2.20 = 0.30. Step 5: cost = 3.00 - 0.30 =
        // 2.70.
        ReceiptInfo.Item item = new ReceiptInfo.Item();
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        item.setAmount("2");
        item.setCostToPay("2.20");
        item.setDiscount("0.30");
        EditRecognizedItemActivity.recalculateFromField(field, new ReceiptItemTag(item, 1));
        assertEquals("1.25", field.getText().toString());
        item.setAmount(null);
        EditRecognizedItemActivity.recalculateFromField(field, new ReceiptItemTag(item, 2));
        assertEquals("2", field.getText().toString());
        EditRecognizedItemActivity.recalculateFromField(field, new ReceiptItemTag(item, 3));
        assertEquals("2.50", field.getText().toString());
        item.setDiscount(null);
        EditRecognizedItemActivity.recalculateFromField(field, new ReceiptItemTag(item, 4));
        assertEquals("0.30", field.getText().toString());
        item.setFullCost("3.00");
        EditRecognizedItemActivity.recalculateFromField(field, new ReceiptItemTag(item, 5));
        assertEquals("2.70", field.getText().toString());
        // After these edits the test expects the item's sum to be flagged as suspicious.
        assertTrue(item.isSumSuspicious(new ReceiptInfo()));
    }

    /** A recognised full cost alone gives an equal cost to pay and no discount; a lower cost to pay gives the difference. */
    @Test
    public void recognisedCostsDeriveDiscount() {
        // A full cost of 1500.00 on its own gives a cost to pay of 1500.00 and an empty discount
        // string. Adding a discounted cost of 1350.00 gives a discount of 150.00, held in
        // hundredths as 15000.
        ReceiptInfo.Item item = new ReceiptInfo.Item();
        RecognizedNumber full = new RecognizedNumber(), cost = new RecognizedNumber();
        full.exactType = RecognizedNumber.SEType.POSITION_COST;
        full.strValue = "1500.00";
        item.setNumber(full);
        assertEquals("1500.00 ", item.getCostToPayString(false) + " " + item.getDiscountString(false));
        cost.exactType = RecognizedNumber.SEType.POSITION_COST_DISCOUNTED;
        cost.strValue = "1350.00";
        item.setNumber(cost);
        assertEquals(Long.valueOf(15000), item.mItemDiscountD100);
    }
}

/*
 * Robolectric tests that drive the seller, category and commodity dictionary screens through their
 * own widgets. Each test checks the result twice: in the content provider's rows and in the static
 * caches of Seller, Category and Commodity. Before every test, clear empties the tables and
 * reloads those caches, so tests share nothing but an empty database. The helpers find dialog
 * buttons by caption, fill the seller dialog, check that a drawer entry starts the expected
 * screen, and drain the main looper so posted work runs before the assertions.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarorex.app.db.category.CategoryCursor;
import com.brarorex.app.db.category.CategorySelection;
import com.brarorex.app.db.commodity.CommoditySelection;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemCursor;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;
import com.brarorex.app.db.selleralias.SellerAliasContentValues;
import com.brarorex.app.db.selleralias.SellerAliasCursor;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;
import com.brarorex.math.Seller;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ListEntry;

@RunWith(RobolectricTestRunner.class)
public class DictionariesTest {
    /**
     * JUnit makes a new instance for each test, so this resolver is fetched again per test from
     * the application's static context.
     */
    private final ContentResolver cr = BraroRexApp.mContext.getContentResolver();

    @Before
    public void clear() {
        // Aliases, receipts and their items are deleted, along with categories and commodities, so
        // a test sees only the rows it inserts itself.
        new SellerAliasSelection().delete(cr); new ReceiptSelection().delete(cr); new ReceiptItemSelection().delete(cr);
        new CategorySelection().delete(cr); new CommoditySelection().delete(cr);
        // The caches are reloaded after the deletes; without this they would keep entries from the
        // previous test.
        Seller.reload(); Category.reload(); Commodity.reload();
    }

    /**
     * Depth-first search of the view tree for the first Button whose caption matches exactly. It
     * returns null when none matches, so a caller that clicks the result fails with a
     * NullPointerException on a wrong caption.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        // The instanceof test is part of the loop condition, so a leaf view that is not a group
        // ends the search of that branch at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** Fills the seller dialog last opened and presses one of its buttons. */
    private static void sellerDialog(String label, String alias, String press) {
        // A null label or alias leaves that field as the dialog filled it, which the edit and
        // delete steps rely on.
        Dialog d = ShadowDialog.getLatestDialog();
        if (label != null) ((EditText) d.findViewById(R.id.seller_label_edit)).setText(label);
        if (alias != null) ((EditText) d.findViewById(R.id.seller_alias_edit)).setText(alias);
        // The search starts at the window's decor view, so buttons anywhere in the dialog window
        // are found, not just those in its content.
        button(d.getWindow().getDecorView(), press).performClick();
    }

    /** A drawer entry of the screen starts the given screen. */
    private static void drawerOpens(Activity a, Class<?> screen) {
        // Every entry whose type is the wanted screen is clicked. If no entry matches,
        // getNextStartedActivity returns null and the assertion line throws.
        ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++)
            if (((ListEntry) drawer.getItemAtPosition(i)).type == screen) drawer.performItemClick(null, i, 0);
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs the tasks queued on the main looper, so work the screens post runs before the test goes
     * on.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Closes the cursor after reading its size, so repeated counts do not leak cursors.
     */
    private int count(SellerAliasCursor c) { int n = c.getCount(); c.close(); return n; }

    @Test
    public void sellerAliasesAddedRenamedDeleted() {
        // The seller list is built from the sellers of stored receipts, so two receipts give two
        // rows before any alias exists.
        new ReceiptContentValues().putSeller("ООО РОМАШКА").insert(cr);
        new ReceiptContentValues().putSeller("ИП ИВАНОВ").insert(cr);
        Seller.reload(); // as a saved receipt does
        SellerDictionaryActivity a = Robolectric.setupActivity(SellerDictionaryActivity.class);
        ListView list = (ListView) a.findViewById(R.id.seller_list);
        assertEquals(2, list.getCount());
        shadowOf(a).clickMenuItem(R.id.action_add_seller);
        // An alias of a single space counts as unfilled: the toast is shown and no alias row is
        // written.
        sellerDialog("ООО РОМАШКА", " ", "Сохранить");
        assertEquals("Ничего не сохранено, т.к. не все поля были заполнены", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(new SellerAliasSelection().query(cr)));
        shadowOf(a).clickMenuItem(R.id.action_add_seller);
        sellerDialog("ООО РОМАШКА", "Ромашка", "Сохранить");
        shadowOf(a).clickMenuItem(R.id.action_add_seller);
        sellerDialog("ИП ИВАНОВ", "Иванов", "Сохранить");
        // the label is trimmed before it is looked up: the same seller again is an update
        shadowOf(a).clickMenuItem(R.id.action_add_seller);
        // The padded label matches ИП ИВАНОВ once trimmed, so the alias is replaced and the row
        // count stays at two.
        sellerDialog(" ИП ИВАНОВ ", "Иванов и сыновья", "Сохранить");
        assertEquals(2, count(new SellerAliasSelection().query(cr)));
        list.performItemClick(null, 1, 0); // sorted: ИП ИВАНОВ, ООО РОМАШКА
        sellerDialog(null, "Ромашка у дома", "Сохранить");
        // Row 0 is ИП ИВАНОВ; deleting it removes only its alias, leaving one alias row.
        list.performItemClick(null, 0, 0);
        sellerDialog(null, null, "Удалить из словаря");
        assertEquals(1, count(new SellerAliasSelection().query(cr)));
        // The lookup ignores case: the lower-case label still finds the edited alias.
        assertEquals("Ромашка у дома", Seller.getSellerAlias("ооо ромашка"));
        // A seller with no alias maps to its own label.
        assertEquals("ИП ИВАНОВ", Seller.getSellerAlias("ИП ИВАНОВ"));
        // Both sellers stay in the list because they come from receipts. The row for ООО РОМАШКА
        // now carries the edited alias.
        assertEquals("Ромашка у дома", ((Seller) list.getItemAtPosition(1)).alias);
        drawerOpens(a, CategoryDictionaryActivity.class);
    }

    @Test
    public void aliasTypedInAnotherCaseJoinsTheStoredOne() {
        // Seeds one alias so the selector has an existing alias to match against.
        new SellerAliasContentValues().putAlias("Ромашка").putLabel("ООО РОМАШКА").insert(cr);
        Seller.reload();
        SellerAliasSelectorActivity s = Robolectric.buildActivity(SellerAliasSelectorActivity.class,
                new Intent().putExtra(ComConst.EXTRA_SELLER_NAME, "РОМАШКА 2")).setup().get();
        ((EditText) s.findViewById(R.id.alias_edit)).setText("ромашка ");
        s.findViewById(R.id.alias_save).performClick();
        SellerAliasCursor c = new SellerAliasSelection().query(cr);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Labels sharing an alias are kept in one row, joined by ';', with the new seller name
        // appended after the stored one.
        assertEquals("ООО РОМАШКА;РОМАШКА 2", c.getLabel());
        c.close();
        // The appended label resolves to the shared alias, and its lookup also ignores case.
        assertEquals("Ромашка", Seller.getSellerAlias("ромашка 2"));
        assertTrue(s.isFinishing());
    }

    @Test
    public void categoryAddedWithParentAndColour() {
        Category food = Category.saveCategoryIfNotExists("Еда");
        ActivityController<CategoryDictionaryActivity> dc = Robolectric.buildActivity(CategoryDictionaryActivity.class).setup();
        // The first pass with a blank name shows that a blank category is dropped; the second
        // stores Фрукты.
        for (String name : new String[] { " ", "Фрукты" }) {
            shadowOf(dc.get()).clickMenuItem(R.id.action_add_category);
            // The editor is built from the intent the dictionary started, so it gets whatever
            // extras the add action puts there.
            ActivityController<EditCategoryActivity> c = Robolectric.buildActivity(EditCategoryActivity.class, shadowOf(dc.get()).getNextStartedActivity()).setup();
            EditCategoryActivity e = c.get();
            ((EditText) e.findViewById(R.id.name)).setText(name);
            View pie = e.findViewById(R.id.pieChart); // a tap just right of 12 o'clock: the first palette colour
            // The tap is 5 px right of centre and a quarter of the smaller side above centre; for
            // a 200×200 view that gives x = 105, y = 100 − 50 = 50.
            float x = pie.getWidth() / 2f + 5, y = pie.getHeight() / 2f - Math.min(pie.getWidth(), pie.getHeight()) / 4f;
            long t = SystemClock.uptimeMillis();
            pie.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            ((Spinner) e.findViewById(R.id.parent_category_spinner)).setSelection(1);
            idle();
            // No save button is pressed: the row exists only after the editor is finished and
            // taken through pause, stop and destroy.
            e.finish();
            c.pause().stop().destroy();
        }
        CategoryCursor cc = new CategorySelection().categoryName("Фрукты").query(cr);
        assertTrue(cc.moveToFirst());
        assertEquals(food.id, cc.getCategoryParent());
        assertEquals(Category.paletteColors[0], (int) cc.getCategoryColor());
        cc.close();
        // Pausing and resuming the dictionary makes it show the category stored while it was in
        // the background.
        dc.pause().resume();
        ListView tree = (ListView) dc.get().findViewById(R.id.category_list);
        assertEquals(2, tree.getCount()); // the blank name was not stored
        // Position 1 is Фрукты, listed after its parent Еда.
        assertEquals("Фрукты", ((Category) tree.getItemAtPosition(1)).name);
        assertEquals("Еда", ((Category) tree.getItemAtPosition(1)).getParent().name);
        drawerOpens(dc.get(), CommodityDictionaryActivity.class);
    }

    @Test
    public void deletedCategoryHandsItsItemsToTheReplacement() {
        Category fruit = Category.saveCategoryIfNotExists("Фрукты"), veg = Category.saveCategoryIfNotExists("Овощи");
        // One receipt item uses Фрукты, which makes the delete dialog show a warning and a
        // replacement choice.
        long item = ContentUris.parseId(new ReceiptItemContentValues().putItemName("ЯБЛОКИ").putCategory(fruit.id).insert(cr));
        CategoryDictionaryActivity d = Robolectric.setupActivity(CategoryDictionaryActivity.class);
        ListView tree = (ListView) d.findViewById(R.id.category_list);
        tree.performItemClick(null, 1, 0); // sorted: Овощи, Фрукты
        EditCategoryActivity e = Robolectric.buildActivity(EditCategoryActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        shadowOf(e).clickMenuItem(R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The warning counts the receipt items that use the category, one here.
        assertEquals("Категория «Фрукты» указана в 1 покупке.", ((TextView) dialog.findViewById(R.id.warnings_text)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.replacementSpinner)).setSelection(1); // no category, Овощи
        button(dialog.getWindow().getDecorView(), "Заменить и удалить").performClick();
        ReceiptItemCursor c = new ReceiptItemSelection().id(item).query(cr);
        c.moveToFirst();
        // The replacement moves the item to Овощи before the category row is removed.
        assertEquals(veg.id, c.getCategory());
        c.close();
        Category.reload();
        // The cache is reloaded first, so this checks the stored rows rather than a stale cache.
        assertNull(Category.getCategoryById(fruit.id));
        assertTrue(e.isFinishing());
    }

    @Test
    public void commodityWordGivesItemsItsCategory() throws Exception {
        Category milk = Category.saveCategoryIfNotExists("Молочное");
        ActivityController<CommodityDictionaryActivity> dc = Robolectric.buildActivity(CommodityDictionaryActivity.class).setup();
        // As with categories, the blank word pass shows that nothing is stored for an empty name.
        for (String name : new String[] { " ", "молоко" }) {
            shadowOf(dc.get()).clickMenuItem(R.id.action_add_commodity);
            ActivityController<EditCommodityActivity> c = Robolectric.buildActivity(EditCommodityActivity.class, shadowOf(dc.get()).getNextStartedActivity()).setup();
            // The editor shows its words as list rows; the first row is edited.
            View row = ((ListView) c.get().findViewById(R.id.itemList)).getChildAt(0);
            ((EditText) row.findViewById(R.id.commodityName)).setText(name);
            ((Spinner) row.findViewById(R.id.categorySpinner)).setSelection(2); // after the two fixed entries
            idle();
            c.get().finish();
            c.pause().stop().destroy();
        }
        // Only молоко is stored; the blank entry was dropped.
        assertEquals(1, Commodity.getCommodities().size());
        // The stored lower-case word is found inside an upper-case item name, so matching ignores
        // case.
        assertEquals(milk.id, Commodity.deriveCategoryByReceiptItemName("МОЛОКО ДОМИК 3,2%").id);
        dc.pause().resume();
        ListView list = (ListView) dc.get().findViewById(R.id.commodity_list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(dc.get()).getNextStartedActivity();
        assertEquals("молоко", edit.getStringExtra(ComConst.EXTRA_PRODUCT_NAME));
        // The editor's saved state is taken and the value under the null key is written through
        // Java serialization. A value that cannot be serialized throws here and fails the test.
        Bundle state = new Bundle(); // the edited words survive a saved state
        Robolectric.buildActivity(EditCommodityActivity.class, edit).setup().saveInstanceState(state);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(state.getSerializable(null));
        drawerOpens(dc.get(), SellerDictionaryActivity.class);
    }
}

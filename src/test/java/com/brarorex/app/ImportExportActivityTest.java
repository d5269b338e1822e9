/*
 * Robolectric tests of spreadsheet export and import: seeded rows are exported to an xlsx file,
 * the file is read back and compared with the database, and the changes are applied. fill seeds a
 * fixed set of receipts, categories, a commodity and a seller alias before every test. AsyncTasks
 * run inline and each click drains the main looper, so export and import results can be asserted
 * straight away. The tests always call XlsxSync.readFromFile before importToDB, and in between
 * they read the parsed comparison from the static currentImportInfo.
 */
package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.brarorex.app.db.DBHelper;
import com.brarorex.app.db.category.CategoryContentValues;
import com.brarorex.app.db.category.CategorySelection;
import com.brarorex.app.db.commodity.CommodityContentValues;
import com.brarorex.app.db.commodity.CommoditySelection;
import com.brarorex.app.db.deleteditem.DeletedItemSelection;
import com.brarorex.app.db.receipt.ReceiptContentValues;
import com.brarorex.app.db.receipt.ReceiptSelection;
import com.brarorex.app.db.receiptitem.ReceiptItemContentValues;
import com.brarorex.app.db.receiptitem.ReceiptItemSelection;
import com.brarorex.app.db.selleralias.SellerAliasContentValues;
import com.brarorex.app.db.selleralias.SellerAliasSelection;
import com.brarorex.math.Category;
import com.brarorex.math.Commodity;
import com.brarorex.math.Currency;
import com.brarorex.math.Seller;
import com.brarorex.sync.XlsxSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {
    /**
     * Built in setUp after fill, so the screen opens over the seeded data; the locked-receipt
     * warning depends on this.
     */
    private Activity activity;

    /** Empties the tables the export reads and reloads the caches over them. */
    private static void clear() {
        ContentResolver cr = BraroRexApp.mContext.getContentResolver();
        // Items are deleted before receipts, and deleted_item is also emptied because one import
        // test counts its rows.
        new ReceiptItemSelection().delete(cr); new ReceiptSelection().delete(cr); new DeletedItemSelection().delete(cr);
        new CommoditySelection().delete(cr); new CategorySelection().delete(cr); new SellerAliasSelection().delete(cr);
        Category.reload(); Commodity.reload(); Seller.reload();
    }

    /** Three receipts (the last locked) of five items, a category tree, a commodity and a seller alias. */
    private static void fill() {
        clear();
        ContentResolver cr = BraroRexApp.mContext.getContentResolver();
        long food = ContentUris.parseId(new CategoryContentValues().putCategoryName("Продукты").putCategoryColor(-77).insert(cr));
        long milk = ContentUris.parseId(new CategoryContentValues().putCategoryName("Молочное").putCategoryParent(food).putCategoryColor(-77).insert(cr));
        new CommodityContentValues().putCommodity("Кефир").putCategory(milk).insert(cr);
        new SellerAliasContentValues().putAlias("Пятёрочка").putLabel("ООО АГРОТОРГ").insert(cr);
        // Each row is name, price, amount. receiptOf maps item index to receipt: receipt 0 holds
        // Хлеб and Кефир, receipt 1 holds Сыр alone, and the locked receipt 2 holds Секрет and
        // Тайна.
        String[][] items = { { "Хлеб", "30", "2" }, { "Кефир", "80", "1" }, { "Сыр", "500", "1" }, { "Секрет", "10", "1" }, { "Тайна", "20", "3" } };
        int[] receiptOf = { 0, 0, 1, 2, 2 };
        long[] ids = new long[3];
        // Dates are on consecutive days, offset 10 + r, and only receipt 2 is locked.
        for (int r = 0; r < 3; r++)
            ids[r] = ContentUris.parseId(new ReceiptContentValues().putReceiptGuid2(Util.convertUUIDToByteArray(UUID.randomUUID()))
                    .putReceiptDate(Util.getCurLocalTZIndependentDate(2024, 0, 10 + r)).putSeller("ООО АГРОТОРГ")
                    .putReceiptCurrency(Currency.getMainCurrency().rowId).putLocked(r == 2).insert(cr));
        for (int i = 0; i < items.length; i++) {
            // Cost is price times amount, so Хлеб gives 30 × 2 = 60. Кефир goes to Молочное; every
            // other item goes to Продукты.
            float price = Float.parseFloat(items[i][1]), amount = Float.parseFloat(items[i][2]);
            new ReceiptItemContentValues().putReceiptId(ids[receiptOf[i]]).putItemGuid(Util.convertUUIDToByteArray(UUID.randomUUID()))
                    .putItemName(items[i][0]).putItemPrice(price).putItemAmount(amount).putItemCost(price * amount).putItemPos(i)
                    .putCategory(i == 1 ? milk : food).insert(cr);
        }
    }

    /**
     * Runs a scalar SQL query straight on the database helper, bypassing the provider, and returns
     * the first column of the first row.
     */
    private static int count(String sql) {
        Cursor c = DBHelper.getInstance(BraroRexApp.mContext).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Before
    public void setUp() {
        // Makes every AsyncTask run on the calling thread, so export and import finish before the
        // next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        fill();
        activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
    }

    /**
     * The looper is drained after the click so results posted back to the main thread are shown
     * before the test reads them.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the file on the import tab, as the file picker answers. */
    private String choose(Uri file) {
        click(R.id.import_choose);
        // Answers the picker started for a result with RESULT_OK and the file's URI as data, as a
        // real file picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the import tab's info text, which begins with the file name or reports that the
        // file is unusable.
        return ((TextView) activity.findViewById(R.id.import_info)).getText().toString();
    }

    @Test
    public void exportSharesFileThatImportRestores() throws Exception {
        // Only receipt 2 is locked, hence the count of one in the warning.
        assertEquals("1 чек заблокирован: названия его позиций будут скрыты", ((TextView) activity.findViewById(R.id.export_locked_warning)).getText().toString());
        click(R.id.export_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps the send intent, and the exported file's URI sits in that
        // intent's EXTRA_STREAM. Its path is then opened as a local file.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        StringBuilder names = new StringBuilder();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(file.getPath()))) {
            // Column 6 of the first sheet holds item names. The first two rows are headers, and
            // the items of the locked receipt come out masked.
            for (Row row : wb.getSheetAt(0))
                names.append(new DataFormatter().formatCellValue(row.getCell(6))).append(' ');
            // Row 3 of the second sheet is the child category Молочное.
            assertEquals("Молочное", new DataFormatter().formatCellValue(wb.getSheetAt(1).getRow(3).getCell(1)));
        }
        assertEquals("PRODUCT Товар Хлеб Кефир Сыр <**********> <**********> ", names.toString());

        // The tables are emptied before import, so every row counted afterwards comes from the
        // file.
        clear();
        assertTrue(choose(file).startsWith(file.getLastPathSegment()));
        click(R.id.import_button);
        // All three receipts are restored, along with Кефир's price, the category parent link, the
        // commodity and the seller alias.
        assertEquals(3, count("select count(*) from receipt"));
        assertEquals(1, count("select count(*) from receipt_item i join category c on c._id=i.category where item_name='Кефир' and item_price=80 and category_name='Молочное'"));
        assertEquals(1, count("select count(*) from category c join category p on p._id=c.category_parent where p.category_name='Продукты'"));
        assertEquals(1, count("select count(*) from commodity where commodity='Кефир'"));
        assertEquals(1, count("select count(*) from seller_alias where alias='Пятёрочка' and label='ООО АГРОТОРГ'"));
    }

    @Test
    public void fileWithNoSheetsShowsError() throws Exception {
        // A workbook with no sheets is still a valid xlsx file, so the rejection comes from
        // checking its contents.
        File file = new File(activity.getCacheDir(), "empty.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) { wb.write(out); }
        assertEquals("empty.xlsx\nФайл не подходит для загрузки", choose(Uri.fromFile(file)));
        // The import button stays disabled after a rejected file.
        assertFalse(activity.findViewById(R.id.import_button).isEnabled());
    }

    @Test
    public void importKeepsNamesOfReceiptUnlockedSinceExport() throws Exception {
        // Exported with only the first of the five flags set; receipt 2 is still locked, so its
        // item names are written masked.
        Uri file = XlsxSync.exportToFile(new boolean[] { true, false, false, false, false });
        // An update with a null selection unlocks every receipt before the file is read back.
        new ReceiptContentValues().putLocked(false).update(BraroRexApp.mContext.getContentResolver(), null);
        XlsxSync.readFromFile(file);
        XlsxSync.importToDB();
        // No stored name becomes a masked placeholder, and Тайна keeps its real name.
        assertEquals(0, count("select count(*) from receipt_item where item_name like '<%'"));
        assertEquals(1, count("select count(*) from receipt_item where item_name='Тайна'"));
    }

    @Test
    public void importComparesRowsByGuids() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(XlsxSync.exportToFile(new boolean[] { true, true, true, true, true }).getPath()));
        XSSFSheet s = wb.getSheetAt(XlsxSync.SHEET_EXPENDITURES);
        // Rows 2 to 6 hold the five items, so row 7 is free for a copy of Хлеб's row; giving it a
        // new guid in column 1 makes it a new item of the same receipt.
        s.copyRows(2, 2, 7, new CellCopyPolicy());               // a new item of Хлеб's receipt
        Row added = s.getRow(7);
        added.getCell(1).setCellValue(UUID.randomUUID().toString());
        added.getCell(6).setCellValue("Масло");
        s.getRow(2).getCell(8).setCellValue(35);                  // Хлеб: price changed
        s.getRow(4).getCell(6).setCellValue("<DELETED>");         // Сыр, the only item of its receipt: deleted
        s.getRow(4).getCell(7).setCellValue("DEL");
        s.getRow(5).getCell(8).setCellValue(15);                  // Секрет, locked: price changed, name masked
        // Only the case of the label changes, while the alias changes outright, so the seller row
        // should be matched as existing and marked changed.
        wb.getSheetAt(XlsxSync.SHEET_SELLERS).getRow(2).getCell(1).setCellValue("ооо агроторг");
        wb.getSheetAt(XlsxSync.SHEET_SELLERS).getRow(2).getCell(0).setCellValue("Агроторг");
        File file = new File(BraroRexApp.mContext.getCacheDir(), "edited.xlsx");
        try (FileOutputStream out = new FileOutputStream(file)) { wb.write(out); }

        XlsxSync.readFromFile(Uri.fromFile(file));
        XlsxSync.ImportInfo ii = XlsxSync.currentImportInfo;
        StringBuilder flags = new StringBuilder();
        // One code per row in file order: N new, D to delete, C changed, - unchanged, with L added
        // when the stored receipt is locked.
        for (XlsxSync.ExpenditureImportRecord r : ii.expenditureRecords)
            flags.append(r.isNew ? "N" : r.requiresDeletion ? "D" : r.isItemChanged ? "C" : "-").append(r.isStoredReceiptLocked ? "L " : " ");
        // Expected in order: Хлеб changed, Кефир unchanged, Сыр deleted, Секрет changed in a
        // locked receipt, Тайна unchanged and locked, and the copied row new.
        assertEquals("C - D CL -L N ", flags.toString());
        assertFalse(ii.sellerRecords.get(0).isNew);
        assertTrue(ii.sellerRecords.get(0).isChanged);
        assertFalse(ii.hasCategoriesToImport() || ii.hasCommoditiesToImport());

        // Two receipts remain because Сыр was the only item of its receipt, and the deletion
        // leaves one row in deleted_item.
        XlsxSync.importToDB();
        assertEquals(2, count("select count(*) from receipt"));
        assertEquals(1, count("select count(*) from deleted_item"));
        // The day-10 receipt had Хлеб and Кефир; with the new Масло row it has three items, and
        // Хлеб's price is 35.
        assertEquals(1, count("select count(*) from receipt_item i join receipt r on r._id=i.receipt_id where item_price=35 and r.receipt_date="
                + Util.getCurLocalTZIndependentDate(2024, 0, 10).getTime() + " and (select count(*) from receipt_item where receipt_id=r._id)=3"));
        // The locked item takes the new price but keeps its stored name rather than the masked
        // one.
        assertEquals(1, count("select count(*) from receipt_item where item_name='Секрет' and item_price=15"));
        assertEquals(1, count("select count(*) from seller_alias where alias='Агроторг'"));
    }
}

package com.brarorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.brarorex.sync.XlsxSyncTest;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        XlsxSyncTest.fill();
        activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the file on the import tab, as the file picker answers. */
    private String choose(Uri file) {
        click(R.id.import_choose);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.import_info)).getText().toString();
    }

    @Test
    public void exportSharesFileThatImportRestores() throws Exception {
        assertEquals("1 чек заблокирован: названия его позиций будут скрыты", ((TextView) activity.findViewById(R.id.export_locked_warning)).getText().toString());
        click(R.id.export_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        StringBuilder names = new StringBuilder();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(file.getPath()))) {
            for (Row row : wb.getSheetAt(0))
                names.append(new DataFormatter().formatCellValue(row.getCell(6))).append(' ');
            assertEquals("Молочное", new DataFormatter().formatCellValue(wb.getSheetAt(1).getRow(3).getCell(1)));
        }
        assertEquals("PRODUCT Товар Хлеб Кефир Сыр <**********> <**********> ", names.toString());

        XlsxSyncTest.clear();
        assertTrue(choose(file).startsWith(file.getLastPathSegment()));
        click(R.id.import_button);
        assertEquals(3, XlsxSyncTest.count("select count(*) from receipt"));
        assertEquals(1, XlsxSyncTest.count("select count(*) from receipt_item i join category c on c._id=i.category where item_name='Кефир' and item_price=80 and category_name='Молочное'"));
        assertEquals(1, XlsxSyncTest.count("select count(*) from category c join category p on p._id=c.category_parent where p.category_name='Продукты'"));
        assertEquals(1, XlsxSyncTest.count("select count(*) from commodity where commodity='Кефир'"));
        assertEquals(1, XlsxSyncTest.count("select count(*) from seller_alias where alias='Пятёрочка' and label='ООО АГРОТОРГ'"));
    }

    @Test
    public void fileWithNoSheetsShowsError() throws Exception {
        File file = new File(activity.getCacheDir(), "empty.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) { wb.write(out); }
        assertEquals("empty.xlsx\nФайл не подходит для загрузки", choose(Uri.fromFile(file)));
        assertTrue(!activity.findViewById(R.id.import_button).isEnabled());
    }
}

package com.brarorex.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Small helpers shared by the screens and the data layer: ids, dates, files and preferences.
 * Dates are kept as epoch milliseconds of local day borders.
 */
public class Util {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Excel's day 0 is 1899-12-30. */
    private static final long EXCEL_EPOCH_DAYS = -25569;

    public static byte[] convertUUIDToByteArray(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static UUID convertByteArrayToUUID(byte[] bytes) {
        if (bytes == null) return null;
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        return new UUID(bb.getLong(), bb.getLong());
    }

    /**
     * Dates are kept time zone independent: a day is stored as its UTC midnight. border -1 gives
     * the first millisecond of the date's day, +1 the last one.
     */
    public static Date roundJavaDateToDayBorder(Date date, int border) {
        if (date == null) return null;
        long day = Math.floorDiv(date.getTime(), DAY_MS) * DAY_MS;
        return new Date(border > 0 ? day + DAY_MS - 1 : day);
    }

    /**
     * Today of the local calendar, as a time zone independent date.
     */
    public static Date getCurLocalTZIndependentDate(int border) {
        Calendar c = Calendar.getInstance();
        return roundJavaDateToDayBorder(getCurLocalTZIndependentDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)), border);
    }

    public static Date getCurLocalTZIndependentDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }

    public static Date convertSQLiteDateToJava(long value) {
        return new Date(value);
    }

    public static long convertJavaDateToSQLite(Date date) {
        return date.getTime();
    }

    public static int convertSQLiteDateToExcel(long value) {
        return (int) (Math.floorDiv(value, DAY_MS) - EXCEL_EPOCH_DAYS);
    }

    public static long convertExcelDateToSQLite(long excelDay) {
        return (excelDay + EXCEL_EPOCH_DAYS) * DAY_MS;
    }

    public static boolean stringsEqualCaseInsensitive(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /**
     * Reads a preference stored as text (list preferences keep their values so) as a number.
     */
    public static int getSharedPreferenceAsInt(String key, int defValue) {
        String value = BraroRexApp.mContext.getSharedPreferences("preference", Context.MODE_PRIVATE)
                .getString(key, null);
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void showError(Exception e) {
        Toast.makeText(BraroRexApp.mContext, e.getMessage() == null ? e.getClass().getName() : e.getMessage(),
                Toast.LENGTH_LONG).show();
    }

    public static File getImageFolder() {
        File dir = new File(BraroRexApp.mContext.getExternalFilesDir(null), "images");
        dir.mkdirs();
        return dir;
    }

    /**
     * A new empty file in the image folder, named by the current time.
     */
    public static File createImageFile(String prefix, String suffix) throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return File.createTempFile((prefix == null ? "IMG_" : prefix) + stamp + "_", suffix == null ? ".jpg" : suffix,
                getImageFolder());
    }

    public static File getExportFilesDir() {
        return new File(BraroRexApp.mContext.getExternalFilesDir(null), "export");
    }

    public static void cleanExportFiles() {
        FileUtils.deleteQuietly(getExportFilesDir());
    }

    /**
     * Copies an asset folder into the cache folder under the same name.
     */
    public static void copyData(String assetDir) {
        AssetManager am = BraroRexApp.mContext.getAssets();
        File dst = new File(BraroRexApp.mContext.getCacheDir(), assetDir);
        dst.mkdirs();
        try {
            for (String name : am.list(assetDir)) {
                try (InputStream in = am.open(assetDir + "/" + name);
                     OutputStream out = new FileOutputStream(new File(dst, name))) {
                    IOUtils.copy(in, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies what a content Uri points to into a cache file, for readers that need a file.
     */
    public static File copyFileFromContentUri(Uri uri) throws IOException {
        File file = File.createTempFile("import", ".xlsx", BraroRexApp.mContext.getCacheDir());
        try (InputStream in = BraroRexApp.mContext.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, file);
        }
        return file;
    }
}

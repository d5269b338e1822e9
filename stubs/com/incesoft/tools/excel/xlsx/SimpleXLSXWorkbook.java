// Stand-in for incesoft's SimpleXLSXWorkbook (a modified API: FPCellKind, six-argument
// Sheet.modify): an xlsx workbook opened from a file, its sheets read and changed in place and
// written out by commit. Apache POI does the xlsx work.
package com.incesoft.tools.excel.xlsx;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class SimpleXLSXWorkbook {

    /**
     * How Sheet.modify writes a number: 1 as a date (the number is an Excel day serial), 3 as an
     * amount with two decimals, any other kind as a plain number.
     */
    public static class FPCellKind {
        final int kind;

        public FPCellKind(int kind) {
            this.kind = kind;
        }
    }

    final XSSFWorkbook workbook;
    private final Map<Integer, CellStyle> kindStyles = new HashMap<Integer, CellStyle>();

    public SimpleXLSXWorkbook(File file) {
        try (InputStream in = new FileInputStream(file)) {
            workbook = new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getSheetCount() {
        return workbook.getNumberOfSheets();
    }

    /** A sheet the file lacks is added empty, so reading it finds no rows. */
    public Sheet getSheet(int index) {
        while (workbook.getNumberOfSheets() <= index)
            workbook.createSheet();
        return new Sheet(this, workbook.getSheetAt(index));
    }

    public Fill createFill() {
        return new Fill();
    }

    public CellStyle createStyle(Font font, Fill fill) {
        XSSFCellStyle style = workbook.createCellStyle();
        if (font != null)
            style.setFont(font);
        if (fill != null && fill.color != null) {
            style.setFillForegroundColor(fill.color);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return style;
    }

    CellStyle kindStyle(FPCellKind kind) {
        CellStyle style = kindStyles.get(kind.kind);
        if (style == null) {
            style = workbook.createCellStyle();
            style.setDataFormat(workbook.createDataFormat().getFormat(kind.kind == 1 ? "dd.mm.yyyy" : kind.kind == 3 ? "0.00" : "General"));
            kindStyles.put(kind.kind, style);
        }
        return style;
    }

    /** Writes the workbook and closes the stream. */
    public void commit(OutputStream out) throws IOException {
        try {
            workbook.setForceFormulaRecalculation(true);
            workbook.write(out);
        } finally {
            out.close();
        }
    }

    public void close() throws IOException {
        workbook.close();
    }
}

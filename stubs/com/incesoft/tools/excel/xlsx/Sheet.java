// Stand-in for incesoft's SimpleXLSXWorkbook Sheet (a modified API with a six-argument modify):
// writes text or numbers into cells and reads cells back as text, through Apache POI.
package com.incesoft.tools.excel.xlsx;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;

import java.util.ArrayList;
import java.util.List;

public class Sheet {
    private final SimpleXLSXWorkbook book;
    private final org.apache.poi.ss.usermodel.Sheet sheet;

    Sheet(SimpleXLSXWorkbook book, org.apache.poi.ss.usermodel.Sheet sheet) {
        this.book = book;
        this.sheet = sheet;
    }

    /**
     * Sets cell (row, col), both zero-based: a non-empty number (in the form "12.5") is written as
     * a number formatted by its kind; otherwise the text, or an empty cell when the text is null.
     * A style, when given, is applied last.
     */
    public void modify(int row, int col, String value, CellStyle style, String number, SimpleXLSXWorkbook.FPCellKind kind) {
        Row r = sheet.getRow(row);
        if (r == null)
            r = sheet.createRow(row);
        org.apache.poi.ss.usermodel.Cell cell = r.getCell(col);
        if (cell == null)
            cell = r.createCell(col);
        if (number != null && !number.trim().isEmpty()) {
            try {
                cell.setCellValue(Double.parseDouble(number.trim()));
                if (kind != null)
                    cell.setCellStyle(book.kindStyle(kind));
            } catch (NumberFormatException e) {
                cell.setCellValue(number);
            }
        } else if (value != null)
            cell.setCellValue(value);
        else
            cell.setBlank();
        if (style != null)
            cell.setCellStyle(style);
    }

    /** The number of rows up to the last one that has cells. */
    public int getRowCount() {
        return sheet.getLastRowNum() + 1;
    }

    /** One array per row (empty for a missing row); a blank cell is null. */
    public List<Cell[]> getRows() {
        List<Cell[]> rows = new ArrayList<Cell[]>();
        for (int i = 0; i < getRowCount(); i++) {
            Row r = sheet.getRow(i);
            Cell[] cells = new Cell[r == null ? 0 : Math.max(0, r.getLastCellNum())];
            for (int j = 0; j < cells.length; j++) {
                String text = text(r.getCell(j));
                cells[j] = text == null ? null : new Cell(text);
            }
            rows.add(cells);
        }
        return rows;
    }

    /** The cell's text; numbers (dates too) in the plain form "45000" or "12.5"; null when blank. */
    public String getCellValue(int row, int col) {
        Row r = sheet.getRow(row);
        return r == null || col < 0 ? null : text(r.getCell(col));
    }

    private static String text(org.apache.poi.ss.usermodel.Cell cell) {
        if (cell == null)
            return null;
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                return NumberToTextConverter.toText(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return null;
        }
    }
}

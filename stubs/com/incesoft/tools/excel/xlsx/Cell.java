// Stand-in for incesoft's SimpleXLSXWorkbook Cell: the text of one cell as read from a sheet.
package com.incesoft.tools.excel.xlsx;

public class Cell {
    private final String value;

    Cell(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

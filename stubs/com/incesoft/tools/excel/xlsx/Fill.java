// Stand-in for incesoft's SimpleXLSXWorkbook Fill: the solid background color of a cell style,
// given as an Android ARGB color (alpha ignored).
package com.incesoft.tools.excel.xlsx;

import org.apache.poi.xssf.usermodel.XSSFColor;

public class Fill {
    XSSFColor color;

    public void setFgColor(int argb) {
        color = new XSSFColor(new byte[] { (byte) (argb >> 16), (byte) (argb >> 8), (byte) argb }, null);
    }
}

// Stand-in for MPAndroidChart 1.x: turns an axis value into its label text.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}

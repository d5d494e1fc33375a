// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis position into the label drawn there. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}

// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.components;

/** A value axis; in a horizontal bar chart the left one runs along the top, the right one along the bottom. */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;
    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis(AxisDependency side) { mAxisDependency = side; }

    public AxisDependency getAxisDependency() { return mAxisDependency; }

    public void setPosition(YAxisLabelPosition pos) { mPosition = pos; }
    public YAxisLabelPosition getLabelPosition() { return mPosition; }
}

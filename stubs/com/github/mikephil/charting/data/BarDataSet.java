// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of bars, drawn in one colour against the left value axis. */
public class BarDataSet implements IBarDataSet {
    private List<BarEntry> mValues;
    private final String mLabel;
    private int mColor = 0xFF8CEAFF;
    private boolean mDrawIcons = true;
    private String[] mStackLabels = new String[0];
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public BarDataSet(List<BarEntry> values, String label) {
        mValues = values != null ? values : new ArrayList<BarEntry>();
        mLabel = label;
    }

    /** Replaces the bars; BarData.notifyDataChanged then takes in their new range. */
    public void setValues(List<BarEntry> values) {
        mValues = values != null ? values : new ArrayList<BarEntry>();
    }

    public List<BarEntry> getValues() { return mValues; }

    @Override public int getEntryCount() { return mValues.size(); }
    @Override public BarEntry getEntryForIndex(int index) { return mValues.get(index); }
    @Override public String getLabel() { return mLabel; }
    @Override public int getColor() { return mColor; }
    @Override public YAxis.AxisDependency getAxisDependency() { return mAxisDependency; }

    public void setDrawIcons(boolean enabled) { mDrawIcons = enabled; }
    public boolean isDrawIconsEnabled() { return mDrawIcons; }

    /** Names of the parts of stacked bars. */
    public void setStackLabels(String[] labels) { mStackLabels = labels; }
    public String[] getStackLabels() { return mStackLabels; }
}

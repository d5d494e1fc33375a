// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** Settings shared by both kinds of axis. */
public abstract class AxisBase extends ComponentBase {
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected float mGranularity = 1f;
    protected boolean mCustomAxisMin = false;
    protected float mAxisMinimum = 0f;
    protected IAxisValueFormatter mAxisValueFormatter;

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }

    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) { mGranularity = granularity > 0 ? granularity : 1f; }
    public float getGranularity() { return mGranularity; }

    /** Fixes the lower end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) { mCustomAxisMin = true; mAxisMinimum = min; }
    public boolean isAxisMinCustom() { return mCustomAxisMin; }
    public float getAxisMinimum() { return mAxisMinimum; }

    public void setValueFormatter(IAxisValueFormatter f) { mAxisValueFormatter = f; }
    public IAxisValueFormatter getValueFormatter() { return mAxisValueFormatter; }
}

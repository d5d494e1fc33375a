// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.components;

/** The legend: one coloured square and label per data set. Sizes are in dp. */
public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment mVertical = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment mHorizontal = LegendHorizontalAlignment.LEFT;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside = false;
    private float mFormSize = 8f;
    private float mXEntrySpace = 6f;

    public void setVerticalAlignment(LegendVerticalAlignment v) { mVertical = v; }
    public LegendVerticalAlignment getVerticalAlignment() { return mVertical; }

    public void setHorizontalAlignment(LegendHorizontalAlignment h) { mHorizontal = h; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return mHorizontal; }

    public void setOrientation(LegendOrientation o) { mOrientation = o; }
    public LegendOrientation getOrientation() { return mOrientation; }

    /** Inside: drawn over the chart area; outside: the chart area leaves room for it. */
    public void setDrawInside(boolean inside) { mDrawInside = inside; }
    public boolean isDrawInsideEnabled() { return mDrawInside; }

    public void setFormSize(float size) { mFormSize = size; }
    public float getFormSize() { return mFormSize; }

    /** Space between two entries laid out side by side. */
    public void setXEntrySpace(float space) { mXEntrySpace = space; }
    public float getXEntrySpace() { return mXEntrySpace; }
}

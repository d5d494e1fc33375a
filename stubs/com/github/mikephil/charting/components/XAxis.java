// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.components;

/** The category axis; in a horizontal bar chart it runs down the side. */
public class XAxis extends AxisBase {
    /** BOTTOM puts the labels on the left of a horizontal bar chart, TOP on its right. */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) { mPosition = pos; }
    public XAxisPosition getPosition() { return mPosition; }
}

// Stands in for MPAndroidChart, which is not served: a small working replacement written from the
// app's caller (reporte/NodosFragment), with only the members it calls.
package com.github.mikephil.charting.components;

/** The chart's description; the app only switches it off. */
public class Description extends ComponentBase {
}
